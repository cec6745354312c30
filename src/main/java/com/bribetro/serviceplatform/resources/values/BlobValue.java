/*
 * Holds the bytes of a JDBC Blob, which are copied once when the object is built. It emits them
 * either as an int length followed by the raw bytes, or as text between single quotes decoded with
 * the platform default charset.
 */
package com.bribetro.serviceplatform.resources.values;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobValue implements ValueAtoms {

	private Blob blob;
	private byte[] bytes;
	
	public BlobValue(Blob blob) throws SQLException {
		this.blob = blob;
		if(blob != null) {
			// Blob positions start at 1, so this reads the whole blob; a null blob becomes an
			// empty array, written as a zero length.
			bytes = blob.getBytes(1, (int)blob.length());
		}
		else {
			bytes = new byte[0];
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(new String(bytes));
		return builder.toString();
	}

	@Override
	public void writeTo(DataOutputStream dos) throws IOException {
		
		dos.writeInt(bytes.length);
		dos.write(bytes);
	}

	@Override
	public String writeTo(String string) {
		return string +"'"+new String(bytes)+"'";
		
	}

	@Override
	public void writeTo(StringBuilder stringBuilder) {
		stringBuilder.append("'").append(new String(bytes)).append("'");
	}
	
	public byte[] getValue() {
		return this.bytes;
	}

}
