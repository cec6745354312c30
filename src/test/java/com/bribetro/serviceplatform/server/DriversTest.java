/*
 * Starts two servers once for the class, one from conf/server.xml and one from the MORE
 * configuration written to a temporary file. It asks both for driver-backed contracts by uid or
 * city. A MemCachedClient deletes keys to force a miss, sets keys to plant entries, and checks
 * whether keys exist to see what the driver stored. Memcached state outlives each test and each
 * run, so tests delete or set the keys they depend on before asking.
 */
package com.bribetro.serviceplatform.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribetro.serviceplatform.exception.SPSQLException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.whalin.MemCached.MemCachedClient;

/**
 * The memory driver (mem, loaded by MEMLOAD) and the memcache driver (mc, over M1) of
 * conf/drivers.xml, through a started Server; a memcache key is the driver's contract, the
 * parameter name and the where value (M1:uid:1). The server of MORE adds a memory driver of two
 * stores and a memcache driver over C4Teams.
 */
public class DriversTest
{
	private static final String MORE = "<server><services><include-config>conf/server.xml</include-config>"
			+ "<driver><name>mem2</name><type>memory</type><contract>LOAD2</contract>"
			+ "<data-store><name>i4_dept</name><field><name>id</name><type>INT</type></field><field><name>dname</name><type>STRING</type></field><key><name>id</name><type>primary</type></key></data-store>"
			+ "<data-store><name>i4_emp</name><field><name>id</name><type>INT</type></field><field><name>ename</name><type>STRING</type></field><key><name>id</name><type>primary</type></key></data-store></driver>"
			+ "<driver><name>mc2</name><type>memcache</type><contract>C4Teams</contract><host>127.0.0.1:11211</host><weight>1</weight>"
			+ "<start-connection-pool-size>2</start-connection-pool-size><max-connection-pool-size>10</max-connection-pool-size>"
			+ "<data-store><name>teams</name><field><name>c4.i4_dept.city</name><type>STRING</type></field></data-store></driver><contracts>"
			+ "<contract><name>LOAD2</name><step><type>select</type><order>1</order><select><fields>c4.i4_dept.id\\,c4.i4_dept.dname</fields></select></step>"
			+ "<step><type>select</type><order>2</order><select><fields>c4.i4_emp.id\\,c4.i4_emp.ename</fields></select></step></contract>"
			+ "<contract><name>MEM2</name><parameter><id>1</id><order>1</order><name>uid</name><type>STRING</type></parameter>"
			+ "<step><type>select</type><order>1</order><select><fields>mem2.i4_dept.dname</fields></select><where><field>mem2.i4_dept.id</field><parameter>uid</parameter></where></step>"
			+ "<step><type>select</type><order>2</order><select><fields>mem2.i4_emp.ename</fields></select><where><field>mem2.i4_emp.id</field><parameter>uid</parameter></where></step></contract>"
			+ "<contract><name>MC2</name><parameter><id>1</id><order>1</order><name>city</name><type>STRING</type></parameter>"
			+ "<step><type>select</type><order>1</order><select><fields>mc2.teams.c4.i4_dept.city</fields></select><where><field>mc2.teams.c4.i4_dept.city</field><parameter>city</parameter></where></step></contract>"
			+ "</contracts></services></server>";
	private static ServerClient client;
	private static ServerClient more;
	private static MemCachedClient mc;

	@BeforeClass
	public static void start() throws Throwable
	{
		client = new ServerClient("conf/server.xml");
		more = new ServerClient(config(MORE));
		mc = new MemCachedClient();
		// Keys such as M1:uid:1 are sent as written, without encoding.
		mc.setSanitizeKeys(false);
	}

	private static String config(String xml) throws Exception
	{
		File file = File.createTempFile("drivers", ".xml");
		// The file is removed when the JVM exits.
		file.deleteOnExit();
		Files.writeString(file.toPath(), xml);
		return file.getPath();
	}

	private static String rows(String contract, String uid) throws Exception
	{
		return rows(client, contract, "uid", uid);
	}

	private static String rows(ServerClient server, String contract, String name, String value) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Version 1, id 9, one STRING parameter.
		DataOutputStream dos = ServerClient.execute(body, 1, 9, contract, 1);
		ServerClient.writeString(dos, name);
		ServerClient.writeString(dos, value);
		DataInputStream reply = server.send(body);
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
		// Exactly one record for id 111.
		assertEquals(1, rows.split("\\{").length - 1);
		assertTrue(rows("MEM1", "2").contains("name=bob,"));
		// An unknown id gives no rows, an empty string.
		assertEquals("", rows("MEM1", "999"));
	}

	@Test
	public void memoryDriverFilesEachLoadedStoreUnderItsOwnStore() throws Exception
	{
		// Each step selects from its own store: department 10 comes only from i4_dept, and
		// employee 1 only from i4_emp.
		assertEquals("mem2.i4_dept{department=Sales,}", rows(more, "MEM2", "uid", "10"));
		assertEquals("mem2.i4_emp{ename=asha,}", rows(more, "MEM2", "uid", "1"));
	}

	@Test(expected = SPSQLException.class)
	public void aMemoryDriverWhoseLoadFailsStopsTheStart() throws Throwable
	{
		// The load contract orders by a column that does not exist, so the load fails and the
		// constructor throws SPSQLException.
		new Server(config("<server><services><include-config>conf/contracts.xml</include-config>"
				+ "<driver><name>mem3</name><type>memory</type><contract>LOAD3</contract><data-store><name>i4_dept</name>"
				+ "<field><name>id</name><type>INT</type></field><key><name>id</name><type>primary</type></key></data-store></driver>"
				+ "<contracts><contract><name>LOAD3</name><step><type>select</type><order>1</order><select><fields>c4.i4_dept.id</fields></select>"
				+ "<post-part><data-store>c4.i4_dept</data-store><value>order by nosuch</value></post-part></step></contract></contracts>"
				+ "</services></server>"), 0);
	}

	@Test
	public void memcacheDriverStoresTheFirstAnswerAndServesTheNextFromMemcached() throws Exception
	{
		// Deleting both keys makes the first requests misses.
		mc.delete("M1:uid:1");
		mc.delete("M1:uid:2");
		String first = rows("MC1", "1");
		assertTrue(first, first.startsWith("db.users{") && first.contains("name=alice,"));
		// Only the key asked for is stored; uid 2 has no entry yet.
		assertTrue(mc.keyExists("M1:uid:1"));
		assertFalse(mc.keyExists("M1:uid:2"));
		String other = rows("MC1", "2");
		assertTrue(other, other.contains("name=bob,") && !other.contains("alice"));
		// Repeated requests, now hits, give the same text.
		assertEquals(first, rows("MC1", "1"));
		assertEquals(other, rows("MC1", "2"));
	}

	@Test
	public void aHitIsAnsweredWithWhatMemcachedHolds() throws Exception
	{
		mc.delete("M1:uid:1");
		String alice = rows("MC1", "1");
		// Copies alice's entry under a uid that has none; the answer equals alice's rows, so a hit
		// is answered from the entry.
		mc.set("M1:uid:7001", mc.get("M1:uid:1"));
		assertEquals(alice, rows("MC1", "7001"));
		mc.delete("M1:uid:7001");
	}

	@Test
	public void twoMemcacheContractsKeepTheirOwnEntriesForOneValue() throws Exception
	{
		mc.delete("C4Teams:city:1");
		mc.delete("M1:uid:1");
		// The key of MC2 starts with C4Teams, its driver's contract, so it stays apart from
		// M1:uid:1.
		assertEquals("", rows(more, "MC2", "city", "1"));
		assertTrue(rows(more, "MC1", "uid", "1").contains("name=alice,"));
	}

	@Test
	public void anEntryThatIsNoResultIsAnsweredWithAnError() throws Exception
	{
		// A plain string under the key, not a stored result.
		mc.set("M1:uid:7002", "text");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream dos = ServerClient.execute(body, 1, 9, "MC1", 1);
		ServerClient.writeString(dos, "uid");
		ServerClient.writeString(dos, "7002");
		DataInputStream reply = client.send(body);
		// Status -1: the entry is answered as an error.
		assertEquals(-1, reply.readByte());
		assertEquals(9, reply.readInt());
		mc.delete("M1:uid:7002");
		// The server still answers normal requests afterwards.
		assertTrue(rows("MC1", "2").contains("name=bob,"));
	}
}
