/*
 * Reads a named blob column from a result set into a BlobValue. BlobValue copies the bytes in its
 * constructor, so SQL errors during that copy are also wrapped into SPSQLException.
 */
package com.bribetro.serviceplatform.resources.values;

import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;

import java.sql.Blob;
import java.sql.SQLException;

public class JdbcBlobValueReader implements ValueReader {

	@Override
	public ValueAtoms readValue(SPResultSet res, String fieldName) throws SPSQLException {
		try {
			Blob val = res.getBlob(fieldName);
			return new BlobValue(val);
		} catch (SQLException e) {
			throw new SPSQLException(e);
		}
	}

}
