/*
 * Reads a named date column into a DateValue and wraps any SQLException in SPSQLException. A null
 * date is kept as null and later goes to a stream as "0001-01-01".
 */
package com.bribetro.serviceplatform.resources.values;

import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;

import java.sql.Date;
import java.sql.SQLException;

public class JdbcDateValueReader implements ValueReader {

	@Override
	public ValueAtoms readValue(SPResultSet res, String fieldName) throws SPSQLException {
		try {
			Date val = res.getDate(fieldName);
			return new DateValue(val);
		} catch (SQLException e) {
			throw new SPSQLException(e);
		}
	}

}
