/*
 * Runs the server. The constructor builds the configuration for the given port and registers this
 * server with it. serve then loops forever, taking sockets from the connection manager, decoding
 * one request from each and letting the request run. Whether a socket is closed after its reply
 * depends on whether the manager pools connections.
 */
package com.bribetro.serviceplatform.server;

import com.bribetro.serviceplatform.request.Request;
import com.bribetro.serviceplatform.request.RequestFactory;
import com.bribetro.serviceplatform.resources.ResourceManagerFactory;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;
import com.bribetro.serviceplatform.resources.SocketProcessable;
import com.bribetro.serviceplatform.server.connection.PooledServerConnectionManager;
import com.bribetro.serviceplatform.server.connection.ServerConnectionManager;

import java.io.IOException;
import java.io.StringWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The server program: loads the configuration, then reads a request from each socket that the
 * configured connection manager hands on and runs it.
 */
public class Server {
	private static Logger errorLogger = Logger.getLogger("ErrorLogger");
	private static Logger statusLogger = Logger.getLogger("StatusLogger");

	private ServerConfigurationManager context;
	/**
	 * A cached pool makes threads as requests need them and reuses idle ones.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	public Server(String configPath, int port) throws Throwable {
		context = ResourceManagerFactory.createServerConfigurationManager(configPath, port, new StringWriter());
		context.setSearchServer(this);
	}

	public void serve() {
		ServerConnectionManager connectionManager = context.getConnectionManager();
		// Persistent sockets stay open between requests.
		boolean closeSock = !(connectionManager instanceof PooledServerConnectionManager);
		statusLogger.log(Level.INFO, "Serving on port " + context.getServerPort());
		while (true) {
			Socket sock = null;
			try {
				sock = connectionManager.getNextProcessable();
				Request req = RequestFactory.receiveRequest(new SocketProcessable(sock), context);
				// A socket that yields no request is closed at once.
				if (req == null) {
					sock.close();
				} else {
					req.process(context, executor, closeSock);
				}
			} catch (Throwable e) {
				// Any failure, even an Error, is logged and its socket closed, so one bad
				// connection does not end the loop.
				errorLogger.log(Level.ERROR, e);
				try {
					if (sock != null) {
						sock.close();
					}
				} catch (IOException e1) {
					errorLogger.log(Level.ERROR, e1);
				}
			}
		}
	}

	public static void main(String[] args) throws Throwable {
		// args[0] is the configuration path and args[1] the port; a missing or non-numeric
		// argument ends main with an exception.
		new Server(args[0], Integer.parseInt(args[1])).serve();
	}
}
