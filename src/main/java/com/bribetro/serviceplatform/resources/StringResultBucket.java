/*
 * A result bucket holding a single string, marked for the string decoder; write ignores the select
 * fields and aliases and sends only that string through Util.writeString.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class StringResultBucket extends IResultBucket {
	
	private String str="";
	
	public StringResultBucket(String str) {
		this.str=str;
		super.setDecoder(IResultBucket.Decoder.STRING_DECODER);
	}
	
	@Override
	public void write(DataOutputStream os,HashSet<Field> selectFieldsInAllSteps, HashMap<Field, String> aliases) throws IOException {

		System.out.println("In the String result bucket write method");
		Util.writeString(os,str);
		
	}

}
