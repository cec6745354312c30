/*
 * Adapts a JDBC ResultSet to SPResultSet by passing each cursor move, column read and close
 * straight to the wrapped set. A second constructor also stores a string map, which getsysMap
 * hands back unchanged.
 */
package com.bribetro.serviceplatform.datadriver.resultset;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

public class JDBCResultSet implements SPResultSet {

	private ResultSet res = null;
	/**
	 * Set only by the two-argument constructor. After the one-argument constructor, getsysMap
	 * returns null.
	 */
	private HashMap<String, String> sysMap;

	public JDBCResultSet(ResultSet res) {
		this.res = res;
	}

	public JDBCResultSet(ResultSet res,HashMap<String, String> sysMap) 
	{
		this.res = res;
		this.sysMap=sysMap;
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return res.getInt(columnLabel);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return res.getBlob(columnLabel);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return res.getString(columnLabel);
	}

	@Override
	public void close() throws SQLException {
		res.close();
	}

	@Override
	public boolean next() throws SQLException {
		return res.next();
	}

	@Override
	public int getNumberOfColumns() throws SQLException {
		return res.getMetaData().getColumnCount();
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return res.getDate(columnLabel);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return res.getMetaData();
	}

	@Override
	public String getColumnName() throws SQLException {
		// The cast works only when the metadata comes from the MySQL Connector/J driver. Any other
		// driver's metadata throws ClassCastException here.
		com.mysql.jdbc.ResultSetMetaData rsmd=(com.mysql.jdbc.ResultSetMetaData) res.getMetaData();
		// JDBC numbers columns from 1, so this reads only the first column's name.
		String columnName = rsmd.getColumnName(1);
		// An empty name is returned to callers as null rather than as an empty string.
		if (!columnName.isEmpty()) 
		{
			return columnName;
		}
		else {
			return null;
		}
	}

	public HashMap<String, String> getsysMap()
	{
		return sysMap;
	}

}
