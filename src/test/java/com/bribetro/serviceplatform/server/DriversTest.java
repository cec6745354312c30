package com.bribetro.serviceplatform.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.whalin.MemCached.MemCachedClient;

/**
 * The memory driver (mem, loaded by MEMLOAD) and the memcache driver (mc, over M1) of
 * conf/drivers.xml, through a started Server; the memcache keys are the where values.
 */
public class DriversTest
{
	private static ServerClient client;
	private static MemCachedClient mc;

	@BeforeClass
	public static void start() throws Throwable
	{
		client = new ServerClient("conf/server.xml");
		mc = new MemCachedClient();
	}

	private static String rows(String contract, String uid) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream dos = ServerClient.execute(body, 1, 9, contract, 1);
		ServerClient.writeString(dos, "uid");
		ServerClient.writeString(dos, uid);
		DataInputStream reply = client.send(body);
		assertEquals(2, reply.readByte());
		assertEquals(9, reply.readInt());
		return ServerClient.readResult(reply);
	}

	@Test
	public void memoryDriverServesKeyedSelectsFromTheRowsLoadedAtStart() throws Exception
	{
		String rows = rows("MEM1", "111");
		assertTrue(rows, rows.startsWith("mem.users{"));
		assertTrue(rows, rows.contains("id=111,") && rows.contains("name=carol,") && rows.contains("city=Mumbai,"));
		assertEquals(1, rows.split("\\{").length - 1);
		assertTrue(rows("MEM1", "2").contains("name=bob,"));
		assertEquals("", rows("MEM1", "999"));
	}

	@Test
	public void memcacheDriverStoresTheFirstAnswerAndServesTheNextFromMemcached() throws Exception
	{
		mc.delete("1");
		mc.delete("2");
		String first = rows("MC1", "1");
		assertTrue(first, first.startsWith("db.users{") && first.contains("name=alice,"));
		assertTrue(mc.keyExists("1"));
		assertFalse(mc.keyExists("2"));
		String other = rows("MC1", "2");
		assertTrue(other, other.contains("name=bob,") && !other.contains("alice"));
		assertEquals(first, rows("MC1", "1"));
		assertEquals(other, rows("MC1", "2"));
	}

	@Test
	public void aHitIsAnsweredWithWhatMemcachedHolds() throws Exception
	{
		mc.delete("1");
		String alice = rows("MC1", "1");
		mc.set("7001", mc.get("1"));
		assertEquals(alice, rows("MC1", "7001"));
		mc.delete("7001");
	}
}
