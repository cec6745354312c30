/*
 * Wraps a string and writes it either to a stream through Util.writeString or into text between
 * single quotes; getStringVal and getValue return the same field.
 */
package com.bribetro.serviceplatform.resources.values;

import com.bribetro.serviceplatform.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;

public class StringValue implements ValueAtoms {

	private String val;
	
	public StringValue(String val) {
		this.val = val;
	}

	public String getStringVal(){
		return this.val;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(val);
		return builder.toString();
	}

	@Override
	public void writeTo(DataOutputStream dos) throws IOException {
		Util.writeString(dos, val);
	}

	@Override
	public String writeTo(String string) {
		return string+"'"+val+"'";
	}

	@Override
	public void writeTo(StringBuilder stringBuilder) {
		// The value goes between the quotes unchanged, so abc becomes 'abc' and a null value
		// becomes 'null'.
		stringBuilder.append("'").append(val).append("'");
	}
	
	public String getValue() {
		return this.val;
	}


}
