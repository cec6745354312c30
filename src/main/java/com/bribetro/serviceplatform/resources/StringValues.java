/*
 * Holds one string; addValue replaces it rather than adding another.
 */
package com.bribetro.serviceplatform.resources;

public class StringValues implements Values {

	private String val;
	
	public StringValues(String val){
		addValue(val);
	}
	
	public void addValue(String val){
		
		this.val=val;
		
	}
	
}
