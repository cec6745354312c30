/*
 * Holds a query string and a data driver given at construction; execute leaves the slate it
 * receives unchanged.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataDriver;
import com.bribetro.serviceplatform.datadriver.Field;

import java.util.HashMap;
import java.util.Set;

public class MysqlSelectQuery 
{
	String query = null;
	@SuppressWarnings("unused")
	DataDriver driver = null;

	public MysqlSelectQuery(String query, DataDriver driver) 
	{
		this.query = query;
		this.driver = driver;
	}

	/** Does nothing. */
	public void execute(HashMap<Field, Set<String>>  slate)
	{
	}
}
