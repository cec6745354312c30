/*
 * Contract for handing out a client Socket, failing with IOException.
 */
package com.bribetro.serviceplatform.server.connection;

import java.io.IOException;
import java.net.Socket;

public interface ClientConnectionManager {

    public Socket getConnection() throws IOException ;
}
