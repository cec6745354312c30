/*
 * A minimal Rhino host object: new Test() runs the empty jsConstructor, and print and print2 can
 * be called from script, each writing a fixed line to standard output.
 */
package com.bribetro.serviceplatform.server;

import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
/*
 * This class is used to test different features of rhino
 */
public class Test extends ScriptableObject {

	public void jsConstructor() {
	}

	public void jsFunction_print() {
		System.out.println("test.Print11111");
	}

	public void jsFunction_print2() {
		System.out.println("test.Print222222");
	}

	@Override
	public Object getDefaultValue(Class<?> typeHint) {
		return this.toString();
	}

	@Override
	public String getClassName() {
		return "Test";
	}
}
