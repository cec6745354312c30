package com.bribetro.serviceplatform.exception;

/**
 * Base of the errors that are answered to the client as an exception result of their type.
 */
public abstract class SPException extends Exception {
	private static final long serialVersionUID = 1L;

	public static enum Type {
		SPNOSUCHFIELDEXCEPTION,
		SPNOSUCHVALUEEXCEPTION,
		SPSQLEXCEPTION,
		SPPARAMETERSMISSMATCHEXCEPTION,
		TOOMANYREQUESTS,
		UNKNOWNEXCEPTION,
		UNKNOWNREQUESTTYPE;

		/**
		 * The byte is the ordinal, so a constant added anywhere but at the end changes the codes
		 * after it.
		 */
		public byte toByte() {
			return (byte) ordinal();
		}
	}

	public abstract Type getType();
}
