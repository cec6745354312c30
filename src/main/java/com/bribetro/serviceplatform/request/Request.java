/*
 * Base of requests. It holds the connection a request came from, the protocol version and the
 * request id. Subclasses decode their body in readFrom, write their reply in sendTo and decide in
 * process how to run.
 */
package com.bribetro.serviceplatform.request;

import com.bribetro.serviceplatform.resources.Processable;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;
import com.bribetro.serviceplatform.util.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * A request read from a Processable; process hands it to the executor, which runs it.
 */
public abstract class Request implements Runnable
{
	/**
	 * The constant order is relied on: SPExpression compares ordinal() with its 0 to 4 type
	 * indexes, so reordering or inserting constants breaks binding.
	 */
	public static enum FieldType
	{
		TYPE_INT,
		TYPE_FLOAT,
		TYPE_DOUBLE,
		TYPE_BOOLEAN,
		TYPE_STRING
	}

	protected Processable processable;
	protected int version;
	protected int id;
	protected boolean closeSock;
	protected ServerConfigurationManager ServerConfigurationManager;

	public Request (Processable processable, int version, int id)
	{
		this.processable = processable;
		this.version = version;
		this.id = id;
	}

	protected abstract void readFrom (InputStream in) throws IOException;

	protected abstract void sendTo (OutputStream out) throws IOException;

	public abstract void process (ServerConfigurationManager context, ExecutorService executor, boolean closeSock);

	/**
	 * Reads the format of Util.readString, where a negative length gives null.
	 */
	protected String readString (DataInputStream dis) throws IOException
	{
		return Util.readString(dis);
	}
}
