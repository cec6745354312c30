/*
 * Serves rows held in memory through the SPResultSet cursor, where each row is a map from column
 * label to string value. A cursor index starts before the first row. next() moves it forward, and
 * the string and int getters read the map at that index.
 */
package com.bribetro.serviceplatform.datadriver.resultset;

import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

public class InMemoryMasterDataResultSet implements SPResultSet {

	/**
	 * Rows in cursor order. The constructor stores the list it is given, without copying it.
	 */
	private Vector<HashMap<String, String>> res = null;
	/**
	 * A value of -1 means the cursor is before the first row, so calling a getter before the first
	 * next() fails on index -1.
	 */
	private int currindex = -1;
	
	public InMemoryMasterDataResultSet(Vector<HashMap<String, String>> res) {
		this.res = res;
	}
	
	@Override
	public int getInt(String columnLabel) throws SQLException {
		// A label missing from the row yields null, which parseInt rejects with
		// NumberFormatException.
		return Integer.parseInt(res.get(currindex).get(columnLabel));
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		
		return null;
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return res.get(currindex).get(columnLabel);
	}

	@Override
	public void close() throws SQLException {
	}

	@Override
	public boolean next() throws SQLException {
		// The index keeps rising on every call, even past the end. For example, with 2 rows the
		// calls return true, true, false, false.
		currindex++;
		if(currindex >= res.size())
			return false;
		else
			return true;

	}

	@Override
	public int getNumberOfColumns() throws SQLException {
		// Counts only the keys of the first row. An empty list makes iterator().next() throw
		// NoSuchElementException.
		return res.iterator().next().size();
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
