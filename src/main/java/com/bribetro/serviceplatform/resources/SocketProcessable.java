/*
 * Wraps an accepted socket and reads one whole request in the constructor: a four-byte big-endian
 * length, then that many bytes, kept as a byte array and a stream over it. The constructor blocks
 * until the request has arrived, and every other method passes through to the socket.
 */
package com.bribetro.serviceplatform.resources;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketProcessable implements Processable {

    private byte[] buffer = null;
    private Socket sock;
    private InputStream inputStreamToProcess = null;

    public SocketProcessable(Socket sock) throws IOException {
        this.sock = sock;

        // Request is a length-prefixed byte block; the block is read as its bytes arrive, so a
        // length prefix alone allocates nothing.
        InputStream sis = sock.getInputStream();
        DataInputStream dsis = new DataInputStream(sis);
        // Throws EOFException if the stream closes before four bytes arrive.
        int reqLen = dsis.readInt();
        if (reqLen < 0) {
            throw new IOException("Negative request length " + reqLen);
        }
        buffer = dsis.readNBytes(reqLen);
        // readNBytes returns fewer bytes only when the stream ended first.
        if (buffer.length < reqLen) {
            throw new EOFException("Request ended after " + buffer.length + " of " + reqLen + " bytes");
        }
        // One stream is made here and returned by every getInputStream call, so reads by one
        // caller move the position for the next.
        inputStreamToProcess = new ByteArrayInputStream(buffer);

    }

    @Override
    public InputStream getInputStream() {
        return inputStreamToProcess;
    }

    @Override
    public byte[] getBytes() {
        return buffer;
    }

    @Override
    public InetAddress getInetAddress() {
        return sock.getInetAddress();
    }

    @Override
    public int getPort() {
        return sock.getPort();
    }

    @Override
    public boolean isClosed() {
        return sock.isClosed();
    }

    @Override
    public void shutdownOutput() throws IOException {
        sock.shutdownOutput();
    }

    @Override
    public void close() throws IOException {
        sock.close();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return sock.getOutputStream();
    }
}
