/*
 * Enters a Rhino context, registers MysqlDriver in a new scope and builds one driver directly in
 * Java. It then compiles and runs a short script that builds another driver and prints the value
 * of the script's last expression.
 */
package com.bribetro.serviceplatform.server;

import com.bribetro.serviceplatform.datadriver.MysqlDriver;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class TestJS {

	public static void main(String[] args) {

		
		ScriptEngineManager sm = new ScriptEngineManager();
		ScriptEngine engine = sm.getEngineByName("JavaScript");

		engine.getContext();

		Context cx = Context.enter();
		try {
			 Scriptable scope = cx.initStandardObjects();
			
			ScriptableObject.defineClass(scope, MysqlDriver.class);
			 new MysqlDriver(0,10,"localhost:3306","certification", "root", "PASSWORD", null);
			// toString is named without a call; getHandle is a property, so the result is the
			// handle it opens.
			String js = "var driver = new MysqlDriver(0,10,'localhost:3306','certification', 'root', 'PASSWORD'); driver.toString;driver.getHandle; "; 
			
			// Any error in the script is reported under the source name <cmd>.
			Script script = cx.compileString(js, "<cmd>", 0, null);
			Object result = script.exec(cx, scope);
			
			System.out.println(result);
			 
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			// Pairs with the Context.enter above, releasing the context from this thread even when
			// the script throws.
			Context.exit();
		}
		return;

	}

}
