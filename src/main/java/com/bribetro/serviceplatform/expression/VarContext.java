package com.bribetro.serviceplatform.expression;

/**
 * The values of a tree's variables for the document being evaluated, one array per type, indexed
 * as the tree's variable lists of that type.
 */
public class VarContext {
	public final int[] ints;
	public final float[] floats;
	public final double[] doubles;
	public final boolean[] bools;
	public final String[] strings;

	/**
	 * Slots start at 0, false and null; a string variable read before it is set yields null.
	 */
	public VarContext(int ints, int floats, int doubles, int bools, int strings) {
		this.ints = new int[ints];
		this.floats = new float[floats];
		this.doubles = new double[doubles];
		this.bools = new boolean[bools];
		this.strings = new String[strings];
	}
}
