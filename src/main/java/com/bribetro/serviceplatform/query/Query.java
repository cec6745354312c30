/*
 * Abstract base for query objects. One setQuery overload takes text and the other takes a
 * where-field map, a result bucket and a per-field slate. Both return a Query so that calls can be
 * chained.
 */
package com.bribetro.serviceplatform.query;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;

import java.util.HashMap;
import java.util.Map;

public abstract class Query
{
	public abstract Query getQuery();

	public abstract Query setQuery(String query);

	public abstract Query setQuery(Map<Field, Field> whereFields,
			ResultBucket resBucket,
			HashMap<Field, HashMap<String, CellTuple>> slate);

	public abstract Field getField();

}
