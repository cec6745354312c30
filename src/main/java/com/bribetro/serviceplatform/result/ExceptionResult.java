/*
 * Turns an SPException and a request id into an error frame written to a byte stream; readFrom
 * leaves its stream untouched.
 */
package com.bribetro.serviceplatform.result;

import com.bribetro.serviceplatform.exception.SPException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExceptionResult implements Result {
	
	private String message;
	private byte type;
	private int id;

	public ExceptionResult(SPException e, int id) {
		this.type = e.getType().toByte();
		this.message = e.getMessage();
		this.id = id;
	}
	
	@Override
	public void readFrom(InputStream in) throws IOException {
		
		
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		
		DataOutputStream dos = new DataOutputStream(out);
		
		// Layout: a -1 marker byte, the int id, the type byte, an int char count, then one byte
		// per char. A message "bad" therefore takes 1+4+1+4+3 = 13 bytes.
		dos.writeByte(-1);
		dos.writeInt(id);
		dos.writeByte(type);
		dos.writeInt(message.length());
		dos.writeBytes(message);
	}

}
