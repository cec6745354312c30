/*
 * Server-side contract: getNextProcessable yields the next Socket to handle.
 */
package com.bribetro.serviceplatform.server.connection;

import java.io.IOException;
import java.net.Socket;

public interface ServerConnectionManager {

    public Socket getNextProcessable() throws IOException ;
    
}
