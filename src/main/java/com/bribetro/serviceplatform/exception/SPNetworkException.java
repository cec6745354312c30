package com.bribetro.serviceplatform.exception;

/**
 * Carries a caller-supplied text as its whole message.
 */
public class SPNetworkException extends SPException {


	public SPNetworkException(String err) {
		this.err=err;
	}

	private String err;
	private static final long serialVersionUID = 8458665998048027504L;

	@Override
	public String getMessage() {
		return  err;
	}

	@Override
	public Type getType() {
		// No type of its own is answered to clients, so a network failure is reported as unknown.
		return  SPException.Type.UNKNOWNEXCEPTION;
	}

}
