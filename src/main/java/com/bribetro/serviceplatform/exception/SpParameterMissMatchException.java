/*
 * Signals a parameter mismatch with a fixed message and the SPPARAMETERSMISSMATCHEXCEPTION type.
 * It carries no detail about which parameter differed.
 */
package com.bribetro.serviceplatform.exception;

public class SpParameterMissMatchException  extends SPException {

	private static final long serialVersionUID = 8458665998048027504L;

	@Override
	public String getMessage() {
		return "Sp parameters miss-match exception.";
	}

	@Override
	public Type getType() {
		return SPException.Type.SPPARAMETERSMISSMATCHEXCEPTION;
	}

}
