package com.bribetro.serviceplatform.server.connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One connection per request: each accepted socket gets the timeout, and a socket from a host
 * outside the allowed-hosts pattern is closed at once.
 */
public class DefaultServerConnectionManager implements ServerConnectionManager {

    private ServerSocket serverSock;
    private int socketTimeout;
    // Finished by ServerConfigParser after this manager is made, so it is read at each accept.
    private StringBuilder allowedHosts;

    public DefaultServerConnectionManager(final int portNumber, final int socketTimeout,
                                          final StringBuilder allowedHosts) throws IOException {
        this.serverSock = new ServerSocket(portNumber);
        this.socketTimeout = socketTimeout;
        this.allowedHosts = allowedHosts;
    }

    public Socket getNextProcessable() throws IOException {
        while (true) {
            Socket sock = this.serverSock.accept();
            if (sock.getInetAddress().toString().matches(allowedHosts.toString())) {
                // Only admitted sockets get the timeout; a read on a silent client then fails with
                // SocketTimeoutException, and 0 means no timeout.
                sock.setSoTimeout(socketTimeout);
                return sock;
            }
            // A refused socket is closed and accept goes on, so this never returns null.
            sock.close();
        }
    }
}
