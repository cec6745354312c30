package com.bribetro.serviceplatform.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts a Server on a free port and talks to it as a client does: a length-prefixed request
 * block, then the reply read from the socket.
 */
public class ServerClient
{
	public final int port;

	public ServerClient(String configPath) throws Throwable
	{
		// Port 0 makes the system choose a free port; the probe socket is closed at once so Server
		// can bind that same number.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Server server = new Server(configPath, port);
		Thread t = new Thread(server::serve);
		// Daemon, so the serve loop never keeps the JVM alive after the tests finish.
		t.setDaemon(true);
		t.start();
	}

	/** The header of a request: version, command byte, id. */
	public static DataOutputStream header(ByteArrayOutputStream body, int version, int command, int id) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(body);
		dos.writeInt(version);
		dos.writeByte(command);
		dos.writeInt(id);
		return dos;
	}

	/** An execute-strategy request up to its parameter count; the caller writes the parameters. */
	public static DataOutputStream execute(ByteArrayOutputStream body, int version, int id, String contract, int paramCount) throws IOException
	{
		// Command byte 2 is the execute-strategy request.
		DataOutputStream dos = header(body, version, 2, id);
		writeString(dos, "test");
		writeString(dos, contract);
		dos.writeInt(paramCount);
		return dos;
	}

	public static void writeString(DataOutputStream dos, String s) throws IOException
	{
		// The prefix counts bytes in the default charset, not characters; readString must decode
		// with that same charset.
		dos.writeInt(s.getBytes().length);
		dos.write(s.getBytes());
	}

	public static String readString(DataInputStream dis) throws IOException
	{
		byte[] b = new byte[dis.readInt()];
		// Blocks until all prefixed bytes arrive, or throws EOFException if the stream ends first.
		dis.readFully(b);
		return new String(b);
	}

	/** Sends one request on a new connection and returns the reply stream. */
	public DataInputStream send(ByteArrayOutputStream body) throws IOException
	{
		Socket sock = new Socket("127.0.0.1", port);
		// A 20000 ms read timeout makes a missing reply fail the test instead of hanging it.
		sock.setSoTimeout(20000);
		send(sock, body);
		return new DataInputStream(sock.getInputStream());
	}

	public static void send(Socket sock, ByteArrayOutputStream body) throws IOException
	{
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		// The whole block is prefixed with its byte count; a bare header alone is 4 + 1 + 4 = 9
		// bytes.
		out.writeInt(body.size());
		out.write(body.toByteArray());
		out.flush();
	}

	/**
	 * Reads a version 1 execute-strategy reply after its header (merge-up list, then the result
	 * bucket) into text: "store{name=value,...}" a row, nested results in brackets.
	 */
	public static String readResult(DataInputStream dis) throws IOException
	{
		// Merge-up names are read only to move past them.
		int mergeUp = dis.readInt();
		for (int i = 0; i < mergeUp; i++)
			readString(dis);
		return readBucket(dis);
	}

	public static String readBucket(DataInputStream dis) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int stores = dis.readInt();
		for (int i = 0; i < stores; i++)
		{
			String store = readString(dis);
			int rows = dis.readInt();
			for (int r = 0; r < rows; r++)
			{
				sb.append(store).append("{");
				int cells = dis.readInt();
				for (int c = 0; c < cells; c++)
				{
					// Every cell has two flag bytes, one for a name/value pair and one for a
					// nested bucket; both are always read, whatever the first one was.
					if (dis.readByte() == 1)
						sb.append(readString(dis)).append("=").append(readString(dis)).append(",");
					if (dis.readByte() == 1)
						sb.append("[").append(readBucket(dis)).append("]");
				}
				sb.append("}");
			}
		}
		return sb.toString();
	}
}
