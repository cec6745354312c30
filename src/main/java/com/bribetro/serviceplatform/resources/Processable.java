/*
 * Common view of a request source, such as a connection or in-memory data. It gives an input
 * stream to read, an output stream for the reply, the peer address and port, and the raw bytes. It
 * also has separate close and output-shutdown steps.
 */
package com.bribetro.serviceplatform.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public interface Processable
{
	public InputStream getInputStream();
	public InetAddress getInetAddress();
	public int getPort();
	public boolean isClosed();
	public void shutdownOutput() throws IOException;
	public void close() throws IOException;
	public OutputStream getOutputStream() throws IOException;
	public byte[] getBytes();
}
