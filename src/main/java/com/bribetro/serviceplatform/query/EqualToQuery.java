/*
 * Holds a field and a clause string given at construction, as one kind of Query; getField hands
 * back the stored field.
 */
package com.bribetro.serviceplatform.query;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;

import java.util.HashMap;
import java.util.Map;

public class EqualToQuery extends Query
{
	private Field f;
	private String clause;
	/**
	 * Both arguments are stored exactly as passed, with no null checks.
	 */
	public EqualToQuery(Field f, String clause) {
		this.f = f;
		this.clause = clause;
	}
	@Override
	public Query getQuery() {
		return null;
	}
	@Override
	public Field getField() {
		return f;
	}
	@Override
	public Query setQuery(String query) {
		return null;
	}
	@Override
	public Query setQuery(Map<Field, Field> whereFields, ResultBucket resBucket,
			HashMap<Field, HashMap<String, CellTuple>> slate) {
		return null;
	}

}
