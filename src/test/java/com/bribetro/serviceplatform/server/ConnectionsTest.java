/*
 * Starts servers from configuration files through ServerClient and drives them over raw sockets to
 * check connection handling. The tests cover several requests on one kept-open socket, admission
 * by host and by request type, a length prefix with no body, the concurrency limit, included
 * configuration files and the log file. A reply starts with a status byte and the echoed request
 * id: a ping gets status 0, an executed contract gets status 2, and a refused connection reads as
 * end of stream (-1).
 */
package com.bribetro.serviceplatform.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class ConnectionsTest
{
	private static ByteArrayOutputStream ping(int id) throws IOException
	{
		// Only a header carrying id; the server answers it with status 0 and the same id.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServerClient.header(body, 1, 0, id);
		return body;
	}

	private static ByteArrayOutputStream m1(int id) throws IOException
	{
		// Executes contract M1 with one parameter, uid = 111, whose row holds name=carol.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream dos = ServerClient.execute(body, 1, id, "M1", 1);
		ServerClient.writeString(dos, "uid");
		ServerClient.writeString(dos, "111");
		return body;
	}

	/** Sends one request from the loopback address from and returns the reply stream. */
	private static DataInputStream sendFrom(ServerClient client, String from, ByteArrayOutputStream body) throws IOException
	{
		Socket sock = new Socket(InetAddress.getByName("127.0.0.1"), client.port, InetAddress.getByName(from), 0);
		// The 20 s read timeout makes a server that never answers fail the test instead of hanging
		// it.
		sock.setSoTimeout(20000);
		ServerClient.send(sock, body);
		return new DataInputStream(sock.getInputStream());
	}

	private static void assertM1(DataInputStream reply, int id) throws IOException
	{
		assertEquals(2, reply.readByte());
		assertEquals(id, reply.readInt());
		assertTrue(ServerClient.readResult(reply).contains("name=carol,"));
	}

	private static String config(String body) throws IOException
	{
		File f = File.createTempFile("conf", ".xml");
		f.deleteOnExit();
		// SELF becomes the file's own path, which lets a configuration include itself.
		Files.writeString(f.toPath(), "<server>" + body.replace("SELF", f.getPath()) + "</server>");
		return f.getPath();
	}

	@Test
	public void persistentSocketCarriesSeveralRequestsInTurn() throws Throwable
	{
		ServerClient client = new ServerClient("conf/persistent.xml");
		try (Socket a = new Socket("127.0.0.1", client.port); Socket b = new Socket("127.0.0.1", client.port))
		{
			a.setSoTimeout(20000);
			b.setSoTimeout(20000);
			DataInputStream ra = new DataInputStream(a.getInputStream());
			DataInputStream rb = new DataInputStream(b.getInputStream());
			// Each socket's reply is read before the next send, so the two connections are served
			// independently.
			ServerClient.send(a, ping(1));
			assertEquals(0, ra.readByte());
			assertEquals(1, ra.readInt());
			ServerClient.send(b, ping(2));
			assertEquals(0, rb.readByte());
			assertEquals(2, rb.readInt());
			ServerClient.send(a, m1(3));
			assertM1(ra, 3);
			// Two pings sent before any reply is read come back in order on the same socket, 4
			// then 5.
			ServerClient.send(a, ping(4));
			ServerClient.send(a, ping(5));
			assertEquals(0, ra.readByte());
			assertEquals(4, ra.readInt());
			assertEquals(0, ra.readByte());
			assertEquals(5, ra.readInt());
		}
	}

	@Test
	public void requestOfATypeTheHostIsNotAllowedIsClosedUnanswered() throws Throwable
	{
		ServerClient client = new ServerClient("conf/groups.xml");
		// read() returning -1 means the server closed the connection without sending a single
		// reply byte.
		assertEquals(-1, sendFrom(client, "127.0.0.2", m1(1)).read());
		assertM1(sendFrom(client, "127.0.0.1", m1(2)), 2);
	}

	@Test
	public void wildcardServerGroupAllowsEveryHostItMatches() throws Throwable
	{
		ServerClient client = new ServerClient("conf/groups.xml");
		DataInputStream reply = sendFrom(client, "127.0.0.3", ping(7));
		assertEquals(0, reply.readByte());
		assertEquals(7, reply.readInt());
	}

	@Test
	public void hostOutsideAllowedHostsIsClosedOnAccept() throws Throwable
	{
		ServerClient client = new ServerClient("conf/server.xml");
		// closed on accept, before any request is read; the client waits less than the timeoutms
		// (10 s) that closes the socket anyway
		try (Socket sock = new Socket(InetAddress.getByName("127.0.0.1"), client.port, InetAddress.getByName("127.0.0.2"), 0))
		{
			sock.setSoTimeout(3000);
			assertEquals(-1, sock.getInputStream().read());
		}
	}

	@Test
	public void lengthPrefixAloneAllocatesNothing() throws Throwable
	{
		ServerClient client = new ServerClient("conf/server.xml");
		Runtime runtime = Runtime.getRuntime();
		System.gc();
		long usedBefore = runtime.totalMemory() - runtime.freeMemory();
		try (Socket sock = new Socket("127.0.0.1", client.port))
		{
			// Announces a body of a billion bytes but sends none of it.
			new DataOutputStream(sock.getOutputStream()).writeInt(1000000000);
			Thread.sleep(1000);
			// Heap growth under 100 MB shows the server did not allocate the announced size before
			// the body arrived.
			assertTrue(runtime.totalMemory() - runtime.freeMemory() - usedBefore < 100000000);
		}
	}

	@Test
	public void requestPastMaxConcurrancyIsAnsweredTooManyRequests() throws Throwable
	{
		// A limit of 0 means even the first request exceeds it.
		ServerClient client = new ServerClient(config("<max-concurrancy>0</max-concurrancy><services>"
				+ "<include-config>conf/m1.xml</include-config><connection><socket><type>default</type><timeoutms>10000</timeoutms></socket>"
				+ "<allowed-host request-type=\"execute-strategy\">127.0.0.1</allowed-host></connection></services>"));
		DataInputStream reply = client.send(m1(9));
		// Status -1 marks an error reply, followed by the id, error code 4 and the message.
		assertEquals(-1, reply.readByte());
		assertEquals(9, reply.readInt());
		assertEquals(4, reply.readByte());
		assertEquals("Too many concurrant requests", ServerClient.readString(reply));
	}

	@Test
	public void includedFileIsReadAndTheLoggerWritesUnderThePort() throws Throwable
	{
		ServerClient client = new ServerClient("conf/groups.xml");
		assertM1(client.send(m1(4)), 4);
		// The log file name carries the server's port.
		assertTrue(new File("logs/server-" + client.port + ".log").isFile());
	}

	@Test(timeout = 60000)
	public void configurationThatIncludesItselfIsReadOnce() throws Throwable
	{
		// The test timeout fails the test if reading the self-including file does not end.
		ServerClient client = new ServerClient(config("<services><include-config>SELF</include-config>"
				+ "<include-config>conf/m1.xml</include-config><connection><socket><type>default</type><timeoutms>10000</timeoutms></socket>"
				+ "<allowed-host request-type=\"execute-strategy\">127.0.0.1</allowed-host></connection></services>"));
		assertM1(client.send(m1(6)), 6);
	}
}
