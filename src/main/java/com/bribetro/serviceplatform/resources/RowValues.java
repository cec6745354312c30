/*
 * Maps fields to nested Values, so values can form a tree. Adding a field that is already present
 * replaces its earlier entry.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;

import java.util.HashMap;

public class RowValues implements Values
{
	private HashMap<Field, Values> vals;

	public RowValues(Field field, Values vals)
	{
		this.vals = new HashMap<Field, Values>();
		addValues(field, vals);
	}

	public void addValues(Field field, Values vals)
	{
		this.vals.put(field, vals);
	}
}
