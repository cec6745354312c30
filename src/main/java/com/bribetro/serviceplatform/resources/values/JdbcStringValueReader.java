/*
 * Reads a named string column into a StringValue and wraps any SQLException in SPSQLException. A
 * null string is stored as is and renders as "null" in text.
 */
package com.bribetro.serviceplatform.resources.values;

import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;

import java.sql.SQLException;

public class JdbcStringValueReader implements ValueReader {

	@Override
	public ValueAtoms readValue(SPResultSet res, String fieldName) throws SPSQLException {
		try {
			String val = res.getString(fieldName);
			return new StringValue(val);
		} catch (SQLException e) {
			throw new SPSQLException(e);
		}
	}

}
