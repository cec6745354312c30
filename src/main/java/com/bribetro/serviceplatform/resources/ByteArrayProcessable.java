/*
 * Wraps a byte array as a Processable so that code written for a connection can run on in-memory
 * data. Reads come from the given array, and writes go to an in-memory output stream. The peer is
 * reported as the loopback address with port 0.
 */
package com.bribetro.serviceplatform.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ByteArrayProcessable implements Processable
{
	private byte[] buffer = null;
	private InputStream inputStreamToProcess = null;
	private OutputStream outStream = null;
	private boolean closed = false;
	
	/**
	 * The array is not copied, so reads see later changes to it and getBytes returns this same
	 * array.
	 */
	public ByteArrayProcessable(byte[] buffer) throws IOException
	{
		this.buffer = buffer;
		inputStreamToProcess = new ByteArrayInputStream(this.buffer);
		outStream = new ByteArrayOutputStream();
	}

	@Override
	public InputStream getInputStream()
	{
		return inputStreamToProcess;
	}

	@Override
	public InetAddress getInetAddress()
	{
		try
		{
			// A literal IPv4 address is parsed without a name lookup, so the catch branch that
			// returns null is not expected to run.
			return InetAddress.getByName("127.0.0.1");
		}
		catch(UnknownHostException e)
		{
			return null;
		}
	}

	@Override
	public int getPort()
	{
		// Port 0 because no socket exists here.
		return 0;
	}

	/**
	 * Counts as closed once close() has been called; a request read to its end can still be
	 * answered.
	 */
	@Override
	public boolean isClosed()
	{
		return closed;
	}

	@Override
	public void shutdownOutput() throws IOException
	{
		// Closing a ByteArrayOutputStream has no effect, so data written before this call stays in
		// outStream.
		outStream.close();
	}

	@Override
	public void close() throws IOException
	{
		inputStreamToProcess.close();
		// The flag is set only after the input stream closes; if that close throws, isClosed stays
		// false.
		closed = true;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return outStream;
	}

	@Override
	public byte[] getBytes()
	{
		return buffer;
	}
}
