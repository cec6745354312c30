/*
 * Keeps one TableValues per data store.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataStore;

import java.util.HashMap;

/**
 *  for each table in a datasource, store values
 */

class ResValues implements Values
{
	/**
	 * Keyed by DataStore, so adding a store that is already present replaces its earlier
	 * TableValues.
	 */
	private HashMap<DataStore, TableValues> vals;

	public ResValues(DataStore ds, TableValues val)
	{
		this.vals = new HashMap<DataStore, TableValues>();
		addValues(ds, val);
	}

	public void addValues(DataStore ds, TableValues val)
	{
		vals.put(ds, val);
	}
}
