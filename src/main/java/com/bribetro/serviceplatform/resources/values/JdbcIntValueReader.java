/*
 * Reads a named int column from a result set into an IntValue, rethrowing any SQLException from
 * the lookup wrapped in SPSQLException.
 */
package com.bribetro.serviceplatform.resources.values;

import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;

import java.sql.SQLException;

public class JdbcIntValueReader implements ValueReader {

	@Override
	public ValueAtoms readValue(SPResultSet res, String fieldName) throws SPSQLException {
		try {
			int val = res.getInt(fieldName);
			return new IntValue(val);
		} catch (SQLException e) {
			throw new SPSQLException(e);
		}
	}

}
