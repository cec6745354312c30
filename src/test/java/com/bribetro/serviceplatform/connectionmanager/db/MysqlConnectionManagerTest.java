package com.bribetro.serviceplatform.connectionmanager.db;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.bribetro.serviceplatform.connection.db.MySQLDatabaseConnection;

import org.junit.Test;

public class MysqlConnectionManagerTest
{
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
		assertMaxReached(pool);
		pool.releaseIdle();
		assertMaxReached(pool);

		pool.returnHandle(b);
		pool.returnHandle(c);
		assertSame(c, pool.getHandle());
		pool.returnHandle(c);
		pool.releaseIdle();
		MySQLDatabaseConnection d = pool.getHandle();
		MySQLDatabaseConnection e = pool.getHandle();
		assertMaxReached(pool);
		for (MySQLDatabaseConnection old : new MySQLDatabaseConnection[] { a, b, c }) {
			assertNotSame(old, d);
			assertNotSame(old, e);
		}
	}
}
