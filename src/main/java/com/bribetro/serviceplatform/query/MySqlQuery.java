/*
 * A Query that carries SQL text. setQuery(String) stores the text in the public sql field and
 * returns this object, and getQuery returns the same instance, so the two can be chained.
 */
package com.bribetro.serviceplatform.query;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;

import java.util.HashMap;
import java.util.Map;

public class MySqlQuery extends Query
{
	public String sql;
	@Override
	public Field getField() {
		return null;
	}

	@Override
	public Query getQuery() {
		return this;
	}

	@Override
	public Query setQuery(String query) {
		this.sql=query;
		return this;
	}

	@Override
	public Query setQuery(Map<Field, Field> whereFields, ResultBucket resBucket,
			HashMap<Field, HashMap<String, CellTuple>> slate) {
		return null;
	}



}
