/*
 * Wraps any Throwable as an UNKNOWNEXCEPTION and reuses that throwable's message, which is null
 * when the cause had no message.
 */
package com.bribetro.serviceplatform.exception;

public class UnknownException extends SPException{
	
	public UnknownException(Throwable e){
		exception=e;
	}

	private static final long serialVersionUID = 1L;

	private Throwable exception;
	
	@Override
	public String getMessage() {
		return exception.getMessage();
	}

	@Override
	public Type getType() {
		return SPException.Type.UNKNOWNEXCEPTION;
	}

}
