/*
 * Tests the pool and connection against a live MySQL server with the address and account given in
 * each constructor. They cover the limit on lent handles, which handles releaseIdle closes, how a
 * failed login surfaces, and many threads contending for a pool of one. The last test checks an
 * insert retried after its connection is killed.
 */
package com.bribetro.serviceplatform.connectionmanager.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bribetro.serviceplatform.connection.db.MySQLDatabaseConnection;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.query.MySqlQuery;

import java.sql.SQLException;

import org.junit.Test;

public class MysqlConnectionManagerTest
{
	/**
	 * Passes only when the pool refuses another handle with MaxPoolConnectionException.
	 */
	private static void assertMaxReached(MysqlConnectionManager pool)
	{
		try {
			pool.getHandle();
			fail("a handle past the max");
		} catch (MaxPoolConnectionException e) {
		}
	}

	@Test
	public void theMaxCountsLentHandlesAndReleaseClosesOnlyIdleOnes() throws Exception
	{
		MysqlConnectionManager pool = new MysqlConnectionManager(1, 3, "localhost:3306", "serviceplatform", "sp", "sp", null);
		MySQLDatabaseConnection a = pool.getHandle();
		MySQLDatabaseConnection b = pool.getHandle();
		MySQLDatabaseConnection c = pool.getHandle();
		// With three handles lent and a limit of three, releaseIdle has nothing idle to close, so
		// the pool still refuses.
		assertMaxReached(pool);
		pool.releaseIdle();
		assertMaxReached(pool);

		pool.returnHandle(b);
		pool.returnHandle(c);
		// The handle returned last is lent first.
		assertSame(c, pool.getHandle());
		pool.returnHandle(c);
		pool.releaseIdle();
		// After c is returned and releaseIdle runs, d and e must be new connections rather than b
		// or c; with a still lent the count is three again.
		MySQLDatabaseConnection d = pool.getHandle();
		MySQLDatabaseConnection e = pool.getHandle();
		assertMaxReached(pool);
		for (MySQLDatabaseConnection old : new MySQLDatabaseConnection[] { a, b, c }) {
			assertNotSame(old, d);
			assertNotSame(old, e);
		}
	}

	@Test
	public void aHandleThatCannotLogInFailsWithItsCause() throws Exception
	{
		MysqlConnectionManager pool = new MysqlConnectionManager(0, 1, "localhost:3306", "serviceplatform", "sp", "wrong", null);
		try {
			pool.getHandle();
			fail("a handle that cannot log in");
		} catch (RuntimeException e) {
			// The login failure must surface from getHandle as a RuntimeException wrapping the
			// SQLException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void threadsAskingForTheOnlyHandleGetItOrReachTheMax() throws Exception
	{
		final MysqlConnectionManager pool = new MysqlConnectionManager(1, 1, "localhost:3306", "serviceplatform", "sp", "sp", null);
		final Throwable[] failed = new Throwable[1];
		Runnable takeAndGiveBack = new Runnable()
		{
			public void run()
			{
				// Eight threads, the main one included, each take and return the only handle up to
				// 200000 times. Refusal at the max is expected, and any other throwable is
				// recorded and fails the test after all threads finish.
				for (int i = 0; i < 200000 && failed[0] == null; i++) {
					try {
						pool.returnHandle(pool.getHandle());
					} catch (MaxPoolConnectionException e) {
					} catch (Throwable e) {
						failed[0] = e;
					}
				}
			}
		};
		Thread[] others = new Thread[7];
		for (int i = 0; i < others.length; i++) {
			others[i] = new Thread(takeAndGiveBack);
			others[i].start();
		}
		takeAndGiveBack.run();
		for (Thread other : others)
			other.join();
		assertEquals(null, failed[0]);
	}

	@Test
	public void anUpdateRetriedOnANewLinkAnswersItsKeyAndRunsOnce() throws Exception
	{
		MySQLDatabaseConnection db = new MySQLDatabaseConnection("localhost:3306", "serviceplatform", "sp", "sp", null);
		SPResultSet id = db.executeQuery(new MySqlQuery().setQuery("select connection_id() as id"));
		id.next();
		// A second connection kills db's session, so the insert below must reconnect.
		new MySQLDatabaseConnection("localhost:3306", "serviceplatform", "sp", "sp", null).executeUpdate("kill " + id.getInt("id"));
		// A unique name lets the test find its own row on reruns.
		String who = "relink" + System.nanoTime();
		SPResultSet key = db.executeUpdate("insert into i4_visit (ename) values ('" + who + "')");
		assertTrue(key.next());
		String generated = key.getString("GENERATED_KEY");
		SPResultSet visits = db.executeQuery(new MySqlQuery().setQuery("select id from i4_visit where ename = '" + who + "'"));
		assertTrue(visits.next());
		assertEquals(generated, visits.getString("id"));
		// Exactly one row shows the retried insert ran once.
		assertTrue(!visits.next());
	}
}
