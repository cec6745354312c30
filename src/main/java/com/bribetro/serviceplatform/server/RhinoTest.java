/*
 * Exercises Rhino's defineClass bridge: jsFunction_ methods become JavaScript methods, and the
 * static jsConstructor builds the objects for new RhinoTest(...). main registers RhinoTest, Test
 * and MysqlDriver in a fresh scope and stores a Test and a MysqlDriver as the globals test2 and
 * md. It then runs a script that calls into each of them.
 */
package com.bribetro.serviceplatform.server;

import com.bribetro.serviceplatform.datadriver.MysqlDriver;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
/*
 * This class is used to test different features of rhino
 */
public class RhinoTest extends ScriptableObject {

	/**
	 * Rhino needs this no-argument constructor to build the class prototype during defineClass.
	 */
	public RhinoTest() {

	}

	/**
	 * Script arguments are ignored: every new RhinoTest(...) prints a line and yields an instance
	 * built with 1 and the calling context.
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args,
			Function ctorObj, boolean inNewExpr) {
		System.out.println("Heererererererereeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
		return new RhinoTest(1, cx);
	}

	private int a = 0;
	private Context context;

	public RhinoTest(int a, Context cx) {
		this.a = a;
		this.context = cx;
	}

	public void jsFunction_print(String a) {
		System.out.println(a);
	}

	@Override
	public String getClassName() {
		return "RhinoTest";
	}

	@Override
	public Object getDefaultValue(Class<?> typeHint) {
		return this.toString();
	}

	/**
	 * Builds a new Test through the context stored at construction, so Test must already be
	 * registered with defineClass.
	 */
	public Scriptable jsFunction_gi() {
		return context.newObject(this, "Test");
	}

	public static void main(String[] args) throws IllegalAccessException,
			InstantiationException, InvocationTargetException {

		Context context = Context.enter();
		ScriptableObject scope = context.initStandardObjects();
		ScriptableObject.defineClass(scope, RhinoTest.class);
		ScriptableObject.defineClass(scope, Test.class);
		ScriptableObject.defineClass(scope, MysqlDriver.class);
		ScriptableObject.putProperty(scope, "test2", context.newObject(scope,
				"Test"));

		Object[] arr = { 0, 10, "localhost:3306", "certification", "root",
				"PASSWORD" };
		ScriptableObject.putProperty(scope, "md", context.newObject(scope,
				"MysqlDriver", arr));
		ScriptableObject.defineClass(scope, RhinoTest.class);
		ScriptableObject.defineClass(scope, Test.class);
		context.evaluateString(
				scope,
				" var out = new RhinoTest(1);\n;"
						+ "out.print('a');"
						+ " var test  = out.gi();test.print(); test2.print2() ;"
						+ " md.toString(); md.executeQuery('select USERNAME from SCORECARD')",
				"asdads", 0, null);


	}

}
