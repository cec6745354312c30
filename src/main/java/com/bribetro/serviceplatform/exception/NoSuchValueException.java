/*
 * Reports a field that has no value in a result set. The message is built from the stored field
 * name, and the type is SPNOSUCHVALUEEXCEPTION.
 */
package com.bribetro.serviceplatform.exception;

import com.bribetro.serviceplatform.datadriver.DataStore;

public class NoSuchValueException extends SPException {

	private DataStore ds;
	private String field;
	
	public NoSuchValueException(String field) {
		this.field = field;
	}
	
	@Override
	public String getMessage() {
		return "No Value exits for [" + field +"] in ResultSet." ;
	}

	private static final long serialVersionUID = 8458665998048027504L;

	@Override
	public Type getType() {
		return SPException.Type.SPNOSUCHVALUEEXCEPTION;
	}

}
