/*
 * Defines the row cursor that result consumers read through. Callers call next() to reach a row,
 * read its columns by label, and call close() when done. The classes in this package back it with
 * a JDBC set, in-memory rows or a cache bucket.
 */
package com.bribetro.serviceplatform.datadriver.resultset;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface SPResultSet {

	public int getInt(String columnLabel) throws SQLException;
	
	public Blob getBlob(String columnLabel) throws SQLException;
	
	public String getString(String columnLabel) throws SQLException;
	
	public Date getDate(String columnLabel) throws SQLException;
	
	public void close()  throws SQLException;
	
	public boolean next() throws SQLException;
	
	public int getNumberOfColumns() throws SQLException;
	
	public String getColumnName() throws SQLException;
	
	public ResultSetMetaData getMetaData() throws SQLException;
}
