/*
 * A Query that carries a where-field map, a result bucket and a slate. The three-argument setQuery
 * stores all three and returns this object, and getQuery returns this same object typed as
 * MemCacheQuery.
 */
package com.bribetro.serviceplatform.query;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;

import java.util.HashMap;
import java.util.Map;

public class MemCacheQuery extends Query
{
	public Map<Field, Field> whereFields;
	public ResultBucket resBucket;
	public HashMap<Field, HashMap<String, CellTuple>> slate;

	@Override
	public Field getField() {
		return null;
	}

	@Override
	public MemCacheQuery getQuery() {
		return this;
	}

	@Override
	public Query setQuery(Map<Field, Field> whereFields, ResultBucket resBucket,
			HashMap<Field, HashMap<String, CellTuple>> slate)
	{ 
		// Only references are assigned, so later changes the caller makes to these maps or to the
		// bucket show through this object.
		this.whereFields=whereFields;
		this.resBucket=resBucket;
		this.slate=slate;
		return this;
	}

	@Override
	public Query setQuery(String query) {
		return null;
	}

}
