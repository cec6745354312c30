/*
 * Wraps a JDBC SQLException as a platform exception, passing its message through unchanged and
 * tagging it SPSQLEXCEPTION.
 */
package com.bribetro.serviceplatform.exception;

import java.sql.SQLException;

public class SPSQLException extends SPException {



	SQLException e;

	private static final long serialVersionUID = 8458665998048027504L;

	
	public SPSQLException(SQLException e){
		this.e=e;
	}
	
	@Override
	public String getMessage() {
		return e.getMessage();
	}

	@Override
	public Type getType() {
		return  SPException.Type.SPSQLEXCEPTION;
	}

}
