/*
 * Checked exception for a refused pool request; getError returns the same message given to super.
 */
package com.bribetro.serviceplatform.connectionmanager.db;

public class MaxPoolConnectionException extends Exception
{
	private String err;
	
	public MaxPoolConnectionException(String err)
	{
		super(err);
		this.err = err;
	}
	
	public String getError()
	{
		return err;
	}
}
