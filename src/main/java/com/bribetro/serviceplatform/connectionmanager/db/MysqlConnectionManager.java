/*
 * Keeps a pool of MySQL connection handles, exposed to Rhino as a ScriptableObject. It opens
 * startConnectionPoolSize handles up front and more on demand, up to maxConnectionPoolSize. Idle
 * handles sit on a stack: getHandle pops one or opens a new one, and returnHandle pushes it back.
 * releaseIdle and releaseAll shrink the pool by closing idle handles. connectionPoolCount counts
 * every handle opened and not yet closed, idle or handed out, and the limit is checked against it.
 */
package com.bribetro.serviceplatform.connectionmanager.db;

import com.bribetro.serviceplatform.connection.db.MySQLDatabaseConnection;
import com.bribetro.serviceplatform.util.DnsResolver;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mozilla.javascript.ScriptableObject;
import org.xbill.DNS.TextParseException;

public class MysqlConnectionManager extends ScriptableObject
{ 
	/**
	 * Holds idle handles only; as a stack it hands out the most recently returned handle first.
	 */
	private Stack<MySQLDatabaseConnection> usableConnections = new Stack<MySQLDatabaseConnection>();
	private int startConnectionPoolSize = 0;
	private int maxConnectionPoolSize = 0;
	/**
	 * Counts handles opened and not closed, idle plus handed out; getHandle compares it with
	 * maxConnectionPoolSize.
	 */
	private int connectionPoolCount ;
	
	private static Logger statusLogger = Logger.getLogger("StatusLogger");
	private static Logger errorLogger = Logger.getLogger("ErrorLogger");
	
	private String host;
	private String db;
	private String user;
	private String pwd;
	/**
	 * Passed unchanged to every new MySQLDatabaseConnection.
	 */
	private Map<Integer, String> preQueryMap;
	
    /**
     * Leaves both sizes at 0, so getHandle always throws MaxPoolConnectionException here, since 0
     * < 0 fails and the stack is empty.
     */
    public MysqlConnectionManager()
    {
    	
    }
    
	public MysqlConnectionManager(int startConnectionPoolSize,int maxConnectionPoolSize,String host,String db,String user,String pwd,Map<Integer, String> preQueryMap)
	{
		this.maxConnectionPoolSize = maxConnectionPoolSize;
		// The start size is clamped to the maximum; for example start 8 with max 5 opens 5.
		if(startConnectionPoolSize > maxConnectionPoolSize)
		{
			startConnectionPoolSize = maxConnectionPoolSize;
		}
		this.startConnectionPoolSize = startConnectionPoolSize;
		connectionPoolCount = 0;
		
		this.host = host;
		this.db = db;
		this.user = user;
		this.pwd = pwd;
		this.preQueryMap = preQueryMap;
		usableConnections.clear();
		statusLogger.log(Level.INFO,"mysql connection Manager:["+this.db+"]"+"["+this.startConnectionPoolSize+"-"+this.maxConnectionPoolSize+"] init");
		// Counts down the local copy. A handle that fails to open is logged and not counted, so
		// the pool can start below the start size; getHandle opens the shortfall later.
		while(startConnectionPoolSize > 0)
		{
			try {
				addConnection();
				connectionPoolCount++;
			} catch (SQLException e) {
				errorLogger.log(Level.ERROR,e);
			}
			startConnectionPoolSize--;
		}
	}
	
	/**
	 * Closes idle handles until the count would reach connectionPoolThen or the stack is empty;
	 * handed-out handles are never touched. j drops by one per closed handle and is added to the
	 * count at the end. Example: with count 10, target 5 and three idle handles, three are closed
	 * and the count becomes 7.
	 */
	public synchronized void releaseConnections(int connectionPoolNow,int connectionPoolThen)
	{
	   int openConnections=connectionPoolNow-connectionPoolThen;
	   int j=0;
	   while(openConnections > 0)
	   {
		   // Stops early when fewer idle handles exist than were asked to be closed.
		   if(usableConnections.empty())
			   openConnections=0;
		   else
		   {
			   j--;
			   openConnections--;
			   MySQLDatabaseConnection closingConnection=usableConnections.pop();
			   closingConnection.close();
			}
	   }
	   connectionPoolCount=connectionPoolCount+j;	
	}
	
	/**
	 * Shrinks toward the start size, using only idle handles.
	 */
	public void releaseIdle()
	{
	   releaseConnections(connectionPoolCount,startConnectionPoolSize);	
	}
	
	/**
	 * Closes every idle handle; handles still handed out stay counted.
	 */
	public void releaseAll()
	{
	   releaseConnections(connectionPoolCount,0);	
	}
	
	private void addConnection() throws SQLException 
	{
		String host = this.host;
		// A port is a colon followed by digits. "localhost:3306" has one and "localhost" has no
		// dot, so both are used as given.
		Pattern colonP = Pattern.compile(":\\d+");
		Pattern dotP = Pattern.compile("\\.");
		Matcher colonMatcher = colonP.matcher(host);
		Matcher dotMatcher = dotP.matcher(host);
		// a dotted host name without an explicit port is resolved through DNS to host:port
		if(!colonMatcher.find() && dotMatcher.find())
		{
			try {
				// Both DNS failures are wrapped in SQLException, so callers deal with one failure
				// type.
				DnsResolver.NetAddress net = DnsResolver.resolveDns(host);
				host = net.host+":"+net.port;
			} catch (UnknownHostException e) {
				throw new SQLException(e);
			} catch (TextParseException e) {
				throw new SQLException(e);
			}
		}
		// The new handle goes onto the idle stack; getHandle pops it straight back off.
		usableConnections.push(new MySQLDatabaseConnection(host, db, user, pwd,preQueryMap));
		// In the constructor the logged count is read before the caller increments it.
		statusLogger.log(Level.INFO," mysql connection Manager:["+db+"]"+"["+this.startConnectionPoolSize+"-"+this.maxConnectionPoolSize+"] added new handle. now count:"+connectionPoolCount);
	}
	
	public void returnHandle(MySQLDatabaseConnection myDB)
	{
		usableConnections.push(myDB);
	}
	
	/**
	 * Hands out an idle handle if one exists. Otherwise it reserves a slot under the
	 * usableConnections lock, rechecking the limit inside the lock, and then opens a new handle.
	 * It throws MaxPoolConnectionException when the limit is reached, and a RuntimeException
	 * carrying the SQLException when a new handle cannot be opened. It holds the pool's lock, as
	 * releaseConnections does, so no other caller takes the idle handle it found or changes the
	 * count meanwhile.
	 */
	public synchronized MySQLDatabaseConnection getHandle() throws MaxPoolConnectionException
	{
		boolean maxConnectionsReached=false;
		if(usableConnections.empty())
		{
			if(connectionPoolCount < this.maxConnectionPoolSize)
			{
				synchronized(usableConnections)
				{
					// Rechecked because the count may have changed between the first check and
					// taking the lock.
					if(connectionPoolCount < this.maxConnectionPoolSize)
						connectionPoolCount++;
					else
					    maxConnectionsReached=true;
				}
				if(maxConnectionsReached)
				{
					// Reached Max Pool Size
					throw new MaxPoolConnectionException("reached max pool limit");
				}
				try
				{
				  addConnection();
				}
				catch(SQLException e)
				{
					// Gives back the reserved slot, so a failed open does not use up the limit.
					synchronized(usableConnections)
					{
						connectionPoolCount--;
					}
					errorLogger.log(Level.ERROR,e);
					throw new RuntimeException(e);
				}
				// Pops the handle addConnection just pushed; the method's lock keeps other callers
				// from taking it first.
				return usableConnections.pop();
				
			}
			else
			{
				// Reached Max Pool Size
				throw new MaxPoolConnectionException("reached max pool limit");
			}
		}
		else
		{
		  return usableConnections.pop();
		}
		
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		// Gives the same text as the construction log line.
		sb.append("mysql connection Manager:["+db+"]"+"["+this.startConnectionPoolSize+"-"+this.maxConnectionPoolSize+"] init");
		return sb.toString();
	}

	/**
	 * Rhino exposes jsGet_ methods as property getters, so scripts read the same text as toString.
	 */
	public String jsGet_toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("mysql connection Manager:["+db+"]"+"["+this.startConnectionPoolSize+"-"+this.maxConnectionPoolSize+"] init");
		return sb.toString();
	}
	
	/**
	 * Demo, assuming every open succeeds. Start 5 and max 50 open 5 handles. The first 10
	 * getHandle calls take those 5 and open 5 more (count 10). Three handles are returned.
	 * releaseIdle may close 5 but only 3 are idle (count 7). The last 6 calls each open a new
	 * handle (count 13).
	 */
	public static void main(String[] args)
    {
		String host = "localhost:3306";
		String db = "hackathon";
		String user = "root";
		String pwd = "root";
		Stack<MySQLDatabaseConnection> takenHandles=new Stack<MySQLDatabaseConnection>();
		MysqlConnectionManager manager = new MysqlConnectionManager(5,50,host,db,user,pwd,null);
		System.out.println(manager.toString());
		for(int i=0;i<10; i++)
		{
			try
			{
			  MySQLDatabaseConnection handle=manager.getHandle();
			  takenHandles.push(handle);
			  System.out.println("he"+i+" :: "+handle);
			}
			catch (MaxPoolConnectionException e){e.printStackTrace();}
		}
		for(int i=0;i<3;i++)
		{
			manager.returnHandle(takenHandles.pop());
		}
		manager.releaseIdle();
		for(int i=0;i<6; i++)
		{
			try {System.out.println("hell :: "+ i +" :: "+ manager.getHandle());}
			catch (MaxPoolConnectionException e){e.printStackTrace();}
		}
    }

	/**
	 * The class name Rhino uses for this object in scripts.
	 */
	@Override
	public String getClassName() {
		return "MysqlConnectionManager";
	}
}
