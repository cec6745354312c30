/*
 * Reports a field name that a data store lacks. The message is built on demand from the field and
 * the store's name, and the type is SPNOSUCHFIELDEXCEPTION.
 */
package com.bribetro.serviceplatform.exception;

import com.bribetro.serviceplatform.datadriver.DataStore;

public class NoSuchFieldException extends SPException{

	private DataStore ds;
	private String field;
	
	public NoSuchFieldException(String field, DataStore ds) {
		this.field = field;
		this.ds = ds;
	}
	
	@Override
	public String getMessage() {
		// ds must be non-null when the message is read, because its name is fetched here.
		return "No Such Field [" + field +"] exists in " + ds.getName();
	}

	private static final long serialVersionUID = 8458665998048027504L;

	@Override
	public Type getType() {
		return SPException.Type.SPNOSUCHFIELDEXCEPTION;
	}

}
