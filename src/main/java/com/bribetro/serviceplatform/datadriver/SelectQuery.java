/*
 * Contract for running one select step against a data store. It takes the fields to select and
 * where fields mapped to the fields whose slate values they match. It also takes a result bucket,
 * the slate, and an optional trailing query part with its value sources.
 */
package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.step.SelectStep;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface SelectQuery {
	public void execute(SelectStep step, DataStore ds,Set<Field> selectFields, Map<Field, Field> whereFields, 
			ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate, String postPart, 
			HashMap<String, Field> postPartValueSources) throws MaxPoolConnectionException, SPSQLException;
}
