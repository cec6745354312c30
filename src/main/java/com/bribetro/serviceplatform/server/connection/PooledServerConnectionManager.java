package com.bribetro.serviceplatform.server.connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;

public class PooledServerConnectionManager implements ServerConnectionManager {


    private class SocketReader implements Runnable {

        public SocketReader(Socket sock) {
            // The reader's thread is started inside the constructor, before the object is stored
            // in the map.
            Thread t = new Thread(this);
            t.start();
        }

        public void run() {

        }
    }

    private ServerSocket serverSock;
    private ConcurrentHashMap<SocketAddress, SocketReader> sockMap;

    /**
     * Every socket is accepted; anything not accepted here is closed at once.
     */
    private boolean isAcceptable(final Socket sock) {

        return true;
    }

    /**
     * Accept loop that never returns; an IOException on one accept is printed and the loop goes on
     * to the next.
     */
    public void run() {

        while(true) {
            try {
                Socket sock = this.serverSock.accept();
                if (this.isAcceptable(sock)) {
                    // Entries are keyed by remote address, so a second connection from the same
                    // address and port replaces the earlier entry.
                    this.sockMap.put(sock.getRemoteSocketAddress(), new SocketReader(sock));
                } else {
                    sock.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the port is used; the socket timeout and allowed hosts have no effect on the server
     * socket.
     */
    public PooledServerConnectionManager(final int portNumber, final int socketTimeout,
                                         final StringBuilder allowedHosts) throws IOException  {


        this.serverSock = new ServerSocket(portNumber);
        this.sockMap = new ConcurrentHashMap<SocketAddress, SocketReader>();
    }

    public Socket getNextProcessable() throws IOException {

        return null;
    }
}
