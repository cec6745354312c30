/*
 * Signals an unrecognized request type with a fixed message and the UNKNOWNREQUESTTYPE type.
 */
package com.bribetro.serviceplatform.exception;

public class UnknownRequestTypeException extends SPException{

	private static final long serialVersionUID = 4497670740834023936L;
	
	
	@Override
	public String getMessage(){
		return "Unknown request type";
	}

	@Override
	public Type getType() {
		return Type.UNKNOWNREQUESTTYPE;
	}
	

	
}
