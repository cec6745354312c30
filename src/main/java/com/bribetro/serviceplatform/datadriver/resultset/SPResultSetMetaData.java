/*
 * Describes result columns in the same shape as java.sql.ResultSetMetaData. Every method takes a
 * column number and throws SPSQLException instead of SQLException, so callers deal with the
 * platform's own exception type.
 */
package com.bribetro.serviceplatform.datadriver.resultset;

import com.bribetro.serviceplatform.exception.SPSQLException;

public interface SPResultSetMetaData {

	
	/**
	 * Possible results of isNullable, equal to the JDBC constants of the same names: 0 for no
	 * nulls, 1 for nullable, 2 for unknown.
	 */
	public static final int columnNoNulls = 0;
	public static final int columnNullable = 1;
	public static final int columnNullableUnknown = 2;
	
	public int getColumnCount() throws SPSQLException;
	public boolean isAutoIncrement(int column) throws SPSQLException;
	
	public boolean isCaseSensitive(int column) throws SPSQLException;
	public boolean isSearchable(int column) throws SPSQLException;
	public boolean isCurrency(int column) throws SPSQLException;
	/**
	 * Returns an int rather than a boolean so that it can answer with one of the three constants
	 * above.
	 */
	public int isNullable(int column) throws SPSQLException;
	public boolean isSigned(int column) throws SPSQLException;
	public int getColumnDisplaySize(int column) throws SPSQLException;
	//Gets the designated column's suggested title for use in printouts and displays.
	public String getColumnLabel(int column) throws SPSQLException;
	public String getColumnName(int column) throws SPSQLException;
	public String getSchemaName(int column) throws SPSQLException;
	public int getPrecision(int column) throws SPSQLException;
	public int getScale(int column) throws SPSQLException;
	public String getTableName(int column) throws SPSQLException;
	
	public String getCatalogName(int column) throws SPSQLException;
	
	public int getColumnType(int column) throws SPSQLException;
	public String getColumnTypeName(int column) throws SPSQLException;
	
	public boolean isReadOnly(int column) throws SPSQLException;
	
	public boolean isWritable(int column) throws SPSQLException;
	
	public boolean isDefinitelyWritable(int column) throws SPSQLException;
	
	public String getColumnClassName(int column) throws SPSQLException;
	
	
}
