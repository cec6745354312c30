/*
 * Contract for turning one named column of a result set into a ValueAtoms, with one implementation
 * per column type.
 */
package com.bribetro.serviceplatform.resources.values;

import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;

public interface ValueReader {

	public ValueAtoms readValue(SPResultSet res, String fieldName) throws SPSQLException;
}
