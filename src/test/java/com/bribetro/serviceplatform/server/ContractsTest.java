/*
 * Sends execute requests for the contracts of conf/contracts.xml to a server started once for the
 * class, and compares the rows that ServerClient.readResult renders as text,
 * store{field=value,...}, with nested records in brackets. The request version decides the reply
 * header: version 3 adds the decoder name, and versions 2 and up add a count, store name and field
 * name before the rows. Other servers are started for the row transformer and, on first use, for
 * the route contracts. Errors come back as status -1 with the id, a code and a message.
 */
package com.bribetro.serviceplatform.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribetro.serviceplatform.resources.TransformedResultValueRow;
import com.bribetro.serviceplatform.transform.RowLevelTransformer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contracts of conf/contracts.xml (and conf/rowtransform.xml) through a started Server. */
public class ContractsTest
{
	private static ServerClient client;

	/** The row-level transformer that conf/rowtransform.xml names: staff names in capitals. */
	public static class Shout implements RowLevelTransformer
	{
		public void init(String... args)
		{
		}

		public void transform(TransformedResultValueRow.TransformedResultValueRowProcessor row)
		{
			try
			{
				// Replaces ename in place; checked exceptions from the row are rethrown unchecked
				// so that transform keeps its signature.
				row.editField("ename", row.getStringValue("ename").toUpperCase());
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@BeforeClass
	public static void start() throws Throwable
	{
		// Started once and shared by every test in the class.
		client = new ServerClient("conf/server.xml");
	}

	private static DataInputStream reply(ServerClient c, ByteArrayOutputStream body, int id) throws IOException
	{
		DataInputStream reply = c.send(body);
		// Status 2 marks an executed contract, and the id echoes the request's.
		assertEquals(2, reply.readByte());
		assertEquals(id, reply.readInt());
		return reply;
	}

	/** A contract with one STRING parameter (none when value is null), its rows from a version 1 reply. */
	private static String rows(ServerClient c, String contract, String name, String value) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Version 1 and id 7; when value is null the parameter count is 0 and nothing more is
		// written.
		DataOutputStream dos = ServerClient.execute(body, 1, 7, contract, value == null ? 0 : 1);
		if (value != null)
		{
			ServerClient.writeString(dos, name);
			ServerClient.writeString(dos, value);
		}
		return ServerClient.readResult(reply(c, body, 7));
	}

	private static DataOutputStream deptStaff(ByteArrayOutputStream body, int version, int params) throws IOException
	{
		// The version doubles as the request id, so replies are checked against it; did = 10 is
		// written as an int, and the caller writes any further parameters up to params.
		DataOutputStream dos = ServerClient.execute(body, version, version, "C4DeptStaff", params);
		ServerClient.writeString(dos, "did");
		dos.writeInt(10);
		return dos;
	}

	@Test
	public void joinNestsTheStaffUnderTheirDepartment() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		deptStaff(body, 1, 1);
		DataInputStream reply = reply(client, body, 1);
		assertEquals(1, reply.readInt());
		assertEquals("i4_emp", ServerClient.readString(reply));
		String rows = ServerClient.readBucket(reply);
		assertTrue(rows, rows.startsWith("c4.i4_dept{") && rows.contains("department=Sales,") && rows.contains("town=Pune,"));
		assertTrue(rows, rows.contains("[c4.i4_emp{") && rows.contains("ename=asha,") && rows.contains("salary=41000,"));
		// Counting opening braces gives three records in all, the department among them.
		assertEquals(3, rows.split("\\{").length - 1);
	}

	@Test
	public void updateAnswersItsGeneratedKey() throws Exception
	{
		// nanoTime makes the inserted name new on each run.
		String who = "v" + System.nanoTime();
		String rows = rows(client, "C4Visit", "who", who);
		// Pulls out the digits of GENERATED_KEY; the full comparison then requires the selected
		// row to carry that same id.
		String key = rows.replaceAll("^c4\\.i4_visit\\{GENERATED_KEY=(\\d+),\\}.*", "$1");
		assertEquals("c4.i4_visit{GENERATED_KEY=" + key + ",}c4.i4_visit{id=" + key + ",ename=" + who + ",}", rows);
	}

	@Test
	public void resultLevelXmlIsAStringResult() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Version 3, so the decoder name heads the reply.
		DataOutputStream dos = ServerClient.execute(body, 3, 9, "C4Xml", 1);
		ServerClient.writeString(dos, "did");
		dos.writeInt(20);
		DataInputStream reply = reply(client, body, 9);
		assertEquals("StringResultDecoder", ServerClient.readString(reply));
		// Two zero ints precede the XML string.
		assertEquals(0, reply.readInt());
		assertEquals(0, reply.readInt());
		String xml = ServerClient.readString(reply);
		assertTrue(xml, xml.startsWith("<i4_dept><datarow>") && xml.contains("<dname>Research</dname>"));
		assertTrue(xml, xml.contains("<i4_emp><datarow><ename>chen</ename></datarow><datarow><ename>dev</ename></datarow></i4_emp>"));
		// Nothing follows the XML: the stream ends.
		assertEquals(-1, reply.read());
	}

	@Test
	public void sqlErrorIsAnsweredAsAnException() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServerClient.writeString(ServerClient.execute(body, 1, 4, "C4Visit", 1), "who");
		// 100 characters exceed the ename column, so MySQL rejects the insert.
		ServerClient.writeString(new DataOutputStream(body), "x".repeat(100));
		DataInputStream reply = client.send(body);
		assertEquals(-1, reply.readByte());
		assertEquals(4, reply.readInt());
		assertEquals(2, reply.readByte());
		assertTrue(ServerClient.readString(reply).contains("Data too long for column 'ename'"));
	}

	@Test
	public void replyHeaderFollowsTheVersion() throws Exception
	{
		for (int version = 1; version <= 3; version++)
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream dos = deptStaff(body, version, 2);
			// A second parameter, minsal = 45000, leaves only asha at 52000.
			ServerClient.writeString(dos, "minsal");
			dos.writeInt(45000);
			DataInputStream reply = reply(client, body, version);
			// Version 3 adds the decoder name; versions 2 and 3 add a count of 1, the store and
			// the field id; version 1 starts with the rows.
			if (version >= 3)
				assertEquals("DefaultResultDecoder", ServerClient.readString(reply));
			if (version >= 2)
			{
				assertEquals(1, reply.readInt());
				assertEquals("c4.i4_emp", ServerClient.readString(reply));
				assertEquals("id", ServerClient.readString(reply));
			}
			String rows = ServerClient.readResult(reply);
			// The field order within a row is not fixed, so either order is accepted.
			assertTrue(rows, rows.contains("[c4.i4_emp{ename=asha,salary=52000,}]") || rows.contains("[c4.i4_emp{salary=52000,ename=asha,}]"));
		}
	}

	/** C4Pick with one value of did, ids, names and the codes range; asserts its one row. */
	private static void assertPick(int did, int[] ids, String[] names, String low, String high, String row) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream dos = ServerClient.execute(body, 1, 3, "C4Pick", 4);
		ServerClient.writeString(dos, "did");
		dos.writeInt(did);
		ServerClient.writeString(dos, "ids");
		// An array parameter is its count followed by the elements.
		dos.writeInt(ids.length);
		for (int i : ids)
			dos.writeInt(i);
		ServerClient.writeString(dos, "names");
		dos.writeInt(names.length);
		for (String name : names)
			ServerClient.writeString(dos, name);
		ServerClient.writeString(dos, "codes");
		// The range is always two values, low then high.
		dos.writeInt(2);
		ServerClient.writeString(dos, low);
		ServerClient.writeString(dos, high);
		String rows = ServerClient.readResult(reply(client, body, 3));
		String[] cells = row.split(",");
		// Accepts the two cells of row in either order.
		assertTrue(rows, rows.equals("c4.i4_emp{" + row + ",}") || rows.equals("c4.i4_emp{" + cells[1] + "," + cells[0] + ",}"));
	}

	@Test
	public void eachParameterTypeNarrowsTheRows() throws Exception
	{
		// Of department 20, only id 3 (chen) is in both ids and names and has a code from E01 to
		// E04.
		assertPick(20, new int[] { 2, 3, 4 }, new String[] { "bala", "chen", "ela" }, "E01", "E04", "id=3,ename=chen");
	}

	@Test
	public void aQuoteInAnArrayElementIsPartOfTheValue() throws Exception
	{
		// The apostrophe in O'Brien must not end the value; the single expected row is still asha.
		assertPick(10, new int[] { 1, 2 }, new String[] { "O'Brien", "asha" }, "E01", "E04", "id=1,ename=asha");
	}

	@Test
	public void aQuoteInARangeEndIsPartOfTheValue() throws Exception
	{
		// The apostrophe in D'Arcy must stay in the range end; the single expected row is asha.
		assertPick(10, new int[] { 1, 2 }, new String[] { "asha", "bala" }, "D'Arcy", "E01", "id=1,ename=asha");
	}

	@Test
	public void staffNestUnderTheDepartmentsOfAnEarlierStep() throws Exception
	{
		String pune = rows(client, "C4Teams", "city", "Pune");
		assertEquals("c4.i4_dept{id=10,[c4.i4_emp{id=1,ename=asha,salary_log=10,}c4.i4_emp{id=2,ename=bala,salary_log=10,}]department=Sales,}"
				+ "c4.i4_dept{id=30,[c4.i4_emp{id=5,ename=ela,salary_log=8,}]department=Support,}", pune);
		// city is nullable: left out, every department
		String all = rows(client, "C4Teams", null, null);
		assertTrue(all, all.contains("c4.i4_dept{id=20,[c4.i4_emp{id=3,ename=chen,salary_log=11,}c4.i4_emp{id=4,"));
		// Three department records when city is left out.
		assertEquals(3, all.split("c4.i4_dept").length - 1);
	}

	@Test
	public void severalResultSetsAndIgnoredFields() throws Exception
	{
		assertEquals("c4.i4_emp{id=1,ename=asha,}c4.i4_emp{id=3,ename=chen,}c4.i4_emp{id=4,ename=dev,}"
				+ "c4.i4_emp{id=2,ename=bala,}c4.i4_emp{id=5,ename=ela,}", rows(client, "C4Grades", null, null));
		// ignore-fields *: the insert runs, its generated key is left out
		String who = "q" + System.nanoTime();
		assertTrue(rows(client, "C4Quiet", "who", who).matches("c4\\.i4_visit\\{\\}c4\\.i4_visit\\{id=\\d+,ename=" + who + ",\\}"));
	}

	@Test
	public void rowLevelTransformerHandedInTransformsTheRows() throws Throwable
	{
		// A separate server whose configuration names Shout, so ename comes back in capitals.
		ServerClient shout = new ServerClient("conf/rowtransform.xml");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServerClient.writeString(ServerClient.execute(body, 1, 7, "C4Shout", 1), "did");
		new DataOutputStream(body).writeInt(10);
		assertEquals("c4.i4_emp{id=1,ename=ASHA,}c4.i4_emp{id=2,ename=BALA,}", ServerClient.readResult(reply(shout, body, 7)));
	}

	private static ServerClient routes;

	/** A contract of conf/routes.xml for department 10, its rows; the server starts on first use. */
	private static String routeRows(String contract) throws Throwable
	{
		// Started on first use and kept for the later route tests.
		if (routes == null)
			routes = new ServerClient("conf/routes.xml");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServerClient.writeString(ServerClient.execute(body, 1, 7, contract, 1), "did");
		new DataOutputStream(body).writeInt(10);
		return ServerClient.readResult(reply(routes, body, 7));
	}

	/**
	 * The timeout fails the test if joining over the foreign keys that refer back does not end.
	 */
	@Test(timeout = 15000)
	public void staffJoinTheirDepartmentByTheShortestRoute() throws Throwable
	{
		// not through their badge, which refers back to its holder
		assertEquals("c5.i4_dept{[c5.i4_emp{ename=asha,}c5.i4_emp{ename=bala,}]}", routeRows("C5Staff"));
	}

	@Test(timeout = 15000)
	public void aForeignKeyBackToTheSelectedFieldEndsTheRoute() throws Throwable
	{
		// The second employee has no badge and comes back as an empty record.
		assertEquals("c5.i4_dept{[c5.i4_emp{[c5.i4_badge{code=E01,}]}c5.i4_emp{}]}", routeRows("C5Badges"));
	}

	@Test
	public void parametersThatDoNotMatchTheContractAreRefused() throws Exception
	{
		// an unknown name; then a known one, with parameters that have no default left out
		for (String name : new String[] { "dept", "did" })
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ServerClient.writeString(ServerClient.execute(body, 1, 6, "C4Pick", 1), name);
			new DataOutputStream(body).writeInt(10);
			DataInputStream reply = client.send(body);
			// For both names: status -1, id 6, error code 3 and the mismatch message.
			assertEquals(-1, reply.readByte());
			assertEquals(6, reply.readInt());
			assertEquals(3, reply.readByte());
			assertEquals("Sp parameters miss-match exception.", ServerClient.readString(reply));
		}
	}
}
