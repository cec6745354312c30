/*
 * Serves one execute-strategy request. process stores the context and the close flag, then hands
 * the object to an executor, whose thread calls run. run takes a concurrency slot and reads the
 * app and strategy names. The strategy then reads its parameters from the same stream, fills a
 * ResultBucket, and may transform it, after which a header and the result are written back.
 * Failures become an ExceptionResult when the socket is still open. finally releases the slot and
 * may close the socket.
 */
package com.bribetro.serviceplatform.request;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.exception.SPException;
import com.bribetro.serviceplatform.exception.TooManyRequestsException;
import com.bribetro.serviceplatform.exception.UnknownException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.IResultBucket;
import com.bribetro.serviceplatform.resources.Processable;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;
import com.bribetro.serviceplatform.resources.Strategy2;
import com.bribetro.serviceplatform.result.ExceptionResult;
import com.bribetro.serviceplatform.transform.ResultBucketTransformer;
import com.bribetro.serviceplatform.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ExecuteStrategyRequest extends Request
{
	private static Logger errorLogger=Logger.getLogger("ErrorLogger");
	private static Logger statusLogger=Logger.getLogger("StatusLogger");
	private static Logger queryLogger = Logger.getLogger("QueryLogger");

	/**
	 * Echoed back as the first byte of every response header.
	 */
	private byte commandType;
	private long timeTaken;
	/**
	 * Set to true only once a concurrency slot is taken, so finally releases a slot just in that
	 * case.
	 */
	private boolean requestServed;

	private String strategyName;
	/**
	 * Kept after readFrom so the strategy reads its parameter values from the same stream, right
	 * after the two names.
	 */
	private DataInputStream dis;
	private Strategy2 strategy;
	/**
	 * Text form of the parameter slate, used only in log lines.
	 */
	private String parameters;

	private String appName;

	public ExecuteStrategyRequest (Processable sock, int version, int id, byte type)
	{
		super(sock,version,id);
		commandType = type;
	}

	@Override
	protected void readFrom (InputStream in) throws IOException
	{
		// The app name comes first on the wire, then the strategy name; this order must match the
		// client.
		dis = new DataInputStream(in);
		appName = readString(dis);
		strategyName = readString(dis);
	}

	@Override
	protected void sendTo (OutputStream out) throws IOException
	{
		//do nothing
	}

	/**
	 * Writes the command byte and the id, then the header fields that depend on version, then the
	 * result. For example, with version 2 and two keys it writes the count 2 and two pairs of
	 * strings but no decoder name. With version 1 it writes only the byte and the id before the
	 * result.
	 */
	public void writeTo (OutputStream out, IResultBucket resBucket,HashSet<Field> pKeys) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeByte(commandType);
		dos.writeInt(id);
		if(version > 1)
    	{
			if(version >= 3)
    		{
    			Util.writeString(dos, resBucket.getDecoder().getDecoderName());
    			System.out.println("DECODER BEING SENT ::"+resBucket.getDecoder().getDecoderName());
    		}
			if(pKeys != null)
			{
	    		dos.writeInt(pKeys.size());
	    		for(Field f : pKeys)
	    		{
	    			// Each key is sent as "driverName.storeName" followed by the field name.
	    			Util.writeString(dos,f.getDataStore().getDriver().getName()+"."+f.getDataStore().getName());
	    			Util.writeString(dos,f.getName());
	    		}
			}
			else
			{
				// A null key set is sent as a count of zero, so clients at version 2 or above can
				// always read a count.
				dos.writeInt(0);
			}
    	}
		// The result goes to the raw stream. DataOutputStream has no buffer of its own, so the
		// header bytes are already in out ahead of the result.
		strategy.writeResult(resBucket,out);
	}

	@Override
	public void process (ServerConfigurationManager context, ExecutorService executor, boolean closeSock)
	{
		try
		{
			this.closeSock=closeSock;
			this.ServerConfigurationManager = context;
			// If submit throws, for example because the executor rejects the task, the error is
			// logged with the peer address and run is never called.
			executor.submit(this);
		}
		catch (Exception e)
		{
			errorLogger.log(Level.ERROR,e+" ["+processable.getInetAddress().toString()+"]");
		}
	}

	@Override
	public void run ()
	{
		try
		{
			// Cleared first so a refused request never releases a slot it did not take.
			requestServed=false;
			if(ServerConfigurationManager.checkIncrementConcurrancy())
			{
				requestServed=true;
				// The measured time covers reading, execution, transformation and writing.
				long start = System.currentTimeMillis();
				readFrom(processable.getInputStream());
				strategy=ServerConfigurationManager.getStrategy(strategyName);
				HashMap<Field, HashMap<String, CellTuple>> slate = strategy.readParameterValues(dis);
				// Captured before execute, so error log lines still show the parameters.
				parameters = slate.toString();
				ResultBucket resBucket = new ResultBucket();
				strategy.execute(resBucket, slate);
				IResultBucket resBucketTransformed = resBucket;
				//Apply the strategy's result-level transformer, if any
				if(strategy.getResultLevelTransformer()!=null)
				{
					ResultBucketTransformer rbt = strategy.getResultLevelTransformer();
					resBucketTransformed = rbt.transform(resBucket);
					// A null result from the transformer falls back to the untransformed bucket,
					// so writeTo always gets a bucket.
					if(resBucketTransformed == null)
					{
						errorLogger.log(Level.ERROR, this.toString()+" [transformed result bucket is null]");
						resBucketTransformed = resBucket;
					}
				}
				HashSet<Field> pKeys = strategy.getPrimaryKeys();
				writeTo(processable.getOutputStream(), resBucketTransformed, pKeys);
				// Set only on success; on error paths toString reports 0.000 sec.
				timeTaken=System.currentTimeMillis() - start;
				queryLogger.log(Level.INFO, this.toString());
			}
			else
			{
				throw new TooManyRequestsException();
			}
		}
		catch (SPException e)
		{
			errorLogger.log(Level.ERROR,this.toString()+" ["+e+"]");
			e.printStackTrace();
			// SPExceptions are sent to the client as they are, while other Throwables are wrapped
			// in UnknownException first.
			if(!processable.isClosed())
			{
				try
				{
					ExceptionResult result = new ExceptionResult(e, id);
					result.writeTo(processable.getOutputStream());
				}
				catch(IOException e1)
				{
					errorLogger.log(Level.ERROR,this.toString()+" ["+e1+"] ["+processable.getInetAddress().toString()+"]");
				}
			}
		}
		catch (Throwable e)
		{
			errorLogger.log(Level.ERROR,this.toString()+" ["+e+"]");
			e.printStackTrace();
			if(!processable.isClosed())
			{
				try
				{
					ExceptionResult result = new ExceptionResult(new UnknownException(e), id);
					result.writeTo(processable.getOutputStream());
				}
				catch(IOException e1)
				{
					errorLogger.log(Level.ERROR,this.toString()+" ["+e1+"] ["+processable.getInetAddress().toString()+"]");
				}
			}
		}
		finally
		{
			if(requestServed)
			{
				// Releases the slot taken by checkIncrementConcurrancy, whether the request
				// succeeded or failed.
				ServerConfigurationManager.removeRequest();
			}
			if(!processable.isClosed())
			{
				try
				{
					// The output side is shut down before close so that the written response is
					// finished first.
					if(closeSock)
					{
						processable.shutdownOutput();
						processable.close();
					}
				}
				catch (IOException e)
				{
					errorLogger.log(Level.ERROR,this.toString()+" ["+e+"] ["+processable.getInetAddress().toString()+"]");
				}
			}
		}
	}

	@Override
	public String toString ()
	{
		StringBuilder buff = new StringBuilder();
		Formatter formatter = new Formatter(buff);
		// Splits milliseconds into seconds and a three-digit remainder, for example 2045 gives
		// "2.045 sec" and 7 gives "0.007 sec".
		long secs = timeTaken / 1000;
		long msecs = timeTaken % 1000;
		buff.append(secs);
		buff.append(".");
		formatter.format("%03d", msecs);
		buff.append(" sec ");
		buff.append("[").append(appName).append("][").append(strategyName).append("][").append(parameters).append("]");
		return buff.toString();
	}
}
