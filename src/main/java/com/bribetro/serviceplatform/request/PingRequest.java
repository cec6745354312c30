/*
 * Handles a ping that carries no body. process records the socket policy and the configuration,
 * then run writes the reply at once on the calling thread and closes the connection when asked.
 */
package com.bribetro.serviceplatform.request;

import com.bribetro.serviceplatform.resources.Processable;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Answers with the command byte and the request id, the header an execute-strategy reply starts
 * with.
 */
public class PingRequest extends Request
{
	private static Logger errorLogger=Logger.getLogger("ErrorLogger");

	public PingRequest (Processable processable, int version, int id)
	{
		super(processable,version,id);
	}

	/**
	 * The id has already been read by the time this runs, so a ping has nothing more to consume.
	 */
	@Override
	protected void readFrom (InputStream in) throws IOException
	{
		//nothing follows the id
	}

	@Override
	protected void sendTo (OutputStream out) throws IOException
	{
		// Writes five bytes, a type byte then the id as a big-endian int; flush sends them before
		// run may close the socket.
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeByte(RequestFactory.RequestType.getByte(RequestFactory.RequestType.REQ_PING));
		dos.writeInt(id);
		dos.flush();
	}

	@Override
	public void process (ServerConfigurationManager context, ExecutorService executor, boolean closeSock)
	{
		this.closeSock=closeSock;
		this.ServerConfigurationManager = context;
		// Calls run directly, so the server loop waits until the reply is written.
		run();
	}

	@Override
	public void run ()
	{
		try
		{
			sendTo(processable.getOutputStream());
			if(closeSock)
			{
				processable.shutdownOutput();
				processable.close();
			}
		}
		catch (IOException e)
		{
			// A failed write is logged with the peer address.
			errorLogger.log(Level.ERROR,e+" ["+processable.getInetAddress().toString()+"]");
		}
	}
}
