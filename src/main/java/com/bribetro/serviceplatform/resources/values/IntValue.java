/*
 * Wraps an int and writes it as decimal text, either to a stream through Util.writeString or
 * between single quotes.
 */
package com.bribetro.serviceplatform.resources.values;

import com.bribetro.serviceplatform.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;

public class IntValue implements ValueAtoms {

	private int val;
	
	public IntValue(int val) {
		this.val = val;
	}

	@Override
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		builder.append(val);
		return builder.toString();
		
	}

	@Override
	public void writeTo(DataOutputStream dos) throws IOException {
		// The number goes out as text, not as four binary bytes: 42 is written as the string "42".
		Util.writeString(dos, Integer.toString(val));
	}

	@Override
	public String writeTo(String string) {
		return string+"'"+val+"'";
	}

	@Override
	public void writeTo(StringBuilder stringBuilder) {
		stringBuilder.append("'").append(val).append("'");
	}
	
	/**
	 * Boxes the primitive into an Integer to satisfy the Object-typed interface method.
	 */
	public Integer getValue() {
		return this.val;
	}

}
