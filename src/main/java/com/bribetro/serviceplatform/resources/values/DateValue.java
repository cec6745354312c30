/*
 * Wraps a java.sql.Date and writes it as yyyy-mm-dd text, either to a stream through
 * Util.writeString or between single quotes.
 */
package com.bribetro.serviceplatform.resources.values;

import com.bribetro.serviceplatform.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Date;

public class DateValue implements ValueAtoms {
	
	private Date val;

	public DateValue(Date val) {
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
		// A null date goes to the stream as "0001-01-01", while the quoted text forms give 'null',
		// because string concatenation renders null that way.
		if(val == null) {
			Util.writeString(dos, "0001-01-01");
		}
		else {
			Util.writeString(dos, val.toString());
		}
	}

	@Override
	public String writeTo(String string) {
		return string+"'"+val+"'";
	}

	@Override
	public void writeTo(StringBuilder stringBuilder) {
		stringBuilder.append("'").append(val).append("'");
	}
	
	public Date getValue() {
		return this.val;
	}

}
