/*
 * Evaluates a Rhino script that registers MysqlDriver as a script class, builds one with
 * connection arguments and runs one query, while standard output is redirected into a buffer so
 * that the driver's printed lines can be compared.
 */
package com.bribetro.serviceplatform.datadriver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class MysqlDriverTest
{
	@Test
	public void aScriptBuildsTheDriverAndPrintsTheColumnCountAndEveryRow() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Context cx = Context.enter();
		try {
			ScriptableObject scope = cx.initStandardObjects();
			ScriptableObject.defineClass(scope, MysqlDriver.class);
			System.setOut(new PrintStream(printed, true));
			cx.evaluateString(scope, "var md = new MysqlDriver(0, 2, 'localhost:3306', 'certification', 'cert', 'cert');"
					+ " md.executeQuery('select USERNAME from SCORECARD order by ID')", "test", 1, null);
		} finally {
			System.setOut(out);
			Context.exit();
		}
		// %n is the platform line separator, so the expected text is the column count 1 and then
		// the three names in ID order, one per line.
		assertEquals(String.format("1%nanita%nravi%nmeera%n"), printed.toString());
	}
}
