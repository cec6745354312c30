/*
 * Holds a ResultBucket behind the SPResultSet interface without reading it. next() returns false
 * at once, so callers see no rows. The getters return fixed values: 0, "0" or null.
 */
package com.bribetro.serviceplatform.datadriver.resultset;

import com.bribetro.serviceplatform.resources.ResultBucket;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class MemCacheDataResultSet implements SPResultSet {

	/**
	 * No method here reads this field, so callers reach the bucket's contents only through the
	 * field itself.
	 */
	public ResultBucket bucket;
	
	public MemCacheDataResultSet(ResultBucket bucket) {
		super();
		this.bucket = bucket;
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return 0;
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		
		return null;
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return "0";
	}

	@Override
	public void close() throws SQLException {
	}

	@Override
	public boolean next() throws SQLException {
		return false;
	}

	@Override
	public int getNumberOfColumns() throws SQLException {
		return 0;
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		
		return null;
	}

	@Override
	public String getColumnName() throws SQLException {
		return null;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return null;
	}

}
