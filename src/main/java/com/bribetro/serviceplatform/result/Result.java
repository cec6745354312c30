/*
 * Contract for a reply that writes itself to, and reads itself from, a byte stream.
 */
package com.bribetro.serviceplatform.result;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Result {

	public void writeTo(OutputStream out) throws IOException;

	public void readFrom(InputStream in) throws IOException;

	public String toString();
}
