/*
 * A Query subclass that keeps no fields of its own. getField, getQuery and both setQuery overloads
 * return null, so callers get no object back to chain on.
 */
package com.bribetro.serviceplatform.query;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;

import java.util.HashMap;
import java.util.Map;

public class RangeQuery extends Query
{

	@Override
	public Field getField() {
		return null;
	}

	@Override
	public Query getQuery() {
		return null;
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
