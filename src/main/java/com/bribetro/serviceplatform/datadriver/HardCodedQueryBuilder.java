/*
 * Contract for running a HardCodedStep with its HardCodedQuerySetting against the ResultBucket and
 * the slate, a map keyed by Field and then by string. Implementations may throw
 * MaxPoolConnectionException or SPSQLException.
 */
package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.HardCodedQuerySetting;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.step.HardCodedStep;

import java.util.HashMap;

public interface HardCodedQueryBuilder {

	public void execute(HardCodedStep step, HardCodedQuerySetting hcQuerySetting ,ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate ) throws MaxPoolConnectionException, SPSQLException;
	
}
