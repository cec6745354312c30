package com.bribetro.serviceplatform.server.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public class PooledServerConnectionManager implements ServerConnectionManager {


    /**
     * Waits for the first byte of each request on its socket, queues itself for getNextProcessable
     * and waits until the server has taken that request. It is the Socket handed on, reading
     * through the pushback stream; on EOF it closes the socket and leaves the map.
     */
    private class SocketReader extends Socket implements Runnable {

        private Socket sock;
        private PushbackInputStream in;
        private Semaphore taken = new Semaphore(0);

        public SocketReader(Socket sock) throws IOException {
            this.sock = sock;
            this.in = new PushbackInputStream(sock.getInputStream());
            // The reader's thread is started inside the constructor, before the object is stored
            // in the map.
            Thread t = new Thread(this);
            t.start();
        }

        public void run() {
            try {
                int b;
                while ((b = in.read()) != -1) {
                    in.unread(b);
                    ready.put(this);
                    taken.acquire();
                }
            } catch (Exception e) {
                // the server closed the socket
            }
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sockMap.remove(sock.getRemoteSocketAddress());
        }

        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() throws IOException {
            return sock.getOutputStream();
        }

        public InetAddress getInetAddress() {
            return sock.getInetAddress();
        }

        public int getPort() {
            return sock.getPort();
        }

        public boolean isClosed() {
            return sock.isClosed();
        }

        public void shutdownOutput() throws IOException {
            sock.shutdownOutput();
        }

        public void close() throws IOException {
            sock.close();
        }
    }

    private ServerSocket serverSock;
    private ConcurrentHashMap<SocketAddress, SocketReader> sockMap;
    private LinkedBlockingQueue<SocketReader> ready = new LinkedBlockingQueue<SocketReader>();
    private SocketReader last;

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
     * socket. The accept loop runs on a daemon thread of its own, so that a start that fails later
     * still ends the program.
     */
    public PooledServerConnectionManager(final int portNumber, final int socketTimeout,
                                         final StringBuilder allowedHosts) throws IOException  {


        this.serverSock = new ServerSocket(portNumber);
        this.sockMap = new ConcurrentHashMap<SocketAddress, SocketReader>();
        Thread acceptThread = new Thread(this::run);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * The server has read the whole request of the reader handed on last when it asks again, so
     * that reader may wait for its next request.
     */
    public Socket getNextProcessable() throws IOException {
        if (this.last != null) {
            this.last.taken.release();
        }
        try {
            this.last = this.ready.take();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return this.last;
    }
}
