/*
 * Signals that too many requests are running at once, with a fixed message and the TOOMANYREQUESTS
 * type. It holds no state.
 */
package com.bribetro.serviceplatform.exception;

public class TooManyRequestsException extends SPException{

	private static final long serialVersionUID = 8458665998048027504L;

	
	@Override
	public String getMessage() {
		return "Too many concurrant requests" ;
	}

	@Override
	public Type getType() {
		return SPException.Type.TOOMANYREQUESTS;
	}

}
