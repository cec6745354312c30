/*
 * A Query that carries a plain query string. setQuery(String) stores the text in the public query
 * field and returns the same object, and getQuery also returns that object, so calls can be
 * chained.
 */
package com.bribetro.serviceplatform.query;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;

import java.util.HashMap;
import java.util.Map;

public class InMemoryQuery extends Query
{
	public String query;
	public InMemoryQuery ()
	{
	}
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
		this.query=query;
		return this;
	}

	@Override
	public Query setQuery(Map<Field, Field> whereFields, ResultBucket resBucket,
			HashMap<Field, HashMap<String, CellTuple>> slate) {
		return null;
	}

}
