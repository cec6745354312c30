package com.bribetro.serviceplatform.resources.values;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One typed column value that can write itself to a binary stream or to text.
 */
public interface ValueAtoms {
	void writeTo(DataOutputStream dos)throws IOException;
	/**
	 * Returns the string with the quoted value appended (a String cannot be changed in place).
	 */
	String writeTo(String string);
	void writeTo(StringBuilder stringBuilder);

	Object getValue();
}
