/*
 * Starts one shared server from conf/server.xml before any test, then sends it raw requests
 * through ServerClient and checks the bytes that come back: a ping, an execute-strategy call and a
 * configuration that is refused. Each request opens its own connection, so the tests do not depend
 * on one another's order.
 */
package com.bribetro.serviceplatform.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXException;

public class ServerTest
{
	private static ServerClient client;

	@BeforeClass
	public static void start() throws Throwable
	{
		client = new ServerClient("conf/server.xml");
	}

	@Test
	public void pingIsAnsweredWithItsCommandAndId() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServerClient.header(body, 1, 0, 42);
		DataInputStream reply = client.send(body);
		// The reply echoes the command byte and the request id, and the final read of -1 shows the
		// server closed the connection after its one answer.
		assertEquals(0, reply.readByte());
		assertEquals(42, reply.readInt());
		assertEquals(-1, reply.read());
	}

	@Test
	public void executeStrategyAnswersTheRowsOfTheValueSent() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream dos = ServerClient.execute(body, 1, 5, "M1", 1);
		ServerClient.writeString(dos, "uid");
		ServerClient.writeString(dos, "111");
		DataInputStream reply = client.send(body);
		assertEquals(2, reply.readByte());
		assertEquals(5, reply.readInt());
		String rows = ServerClient.readResult(reply);
		assertEquals(true, rows.startsWith("db.users{"));
		assertEquals(true, rows.contains("id=111,") && rows.contains("name=carol,") && rows.contains("city=Mumbai,"));
		// Exactly one opening brace in the text means exactly one row and no nested results.
		assertEquals(1, rows.split("\\{").length - 1);
	}

	@Test(expected = SAXException.class)
	public void aConfigurationThatBreaksTheSchemaIsRefused() throws Throwable
	{
		File bad = File.createTempFile("bad", ".xml");
		bad.deleteOnExit();
		Files.writeString(bad.toPath(), "<server><services><driver><colour>red</colour></driver></services></server>");
		new Server(bad.getPath(), 0);
	}
}
