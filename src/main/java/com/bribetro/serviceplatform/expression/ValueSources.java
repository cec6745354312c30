/*
 * Bundles the caller's five maps from variable name to value source so they travel as one
 * argument. The constructor keeps the references it is given, so later changes to those maps show
 * through these fields.
 */
package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.fieldSource.BooleanValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.DoubleValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.FloatValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.IntValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.StringValueSource;

import java.util.Map;

/**
 * The value sources by name, one map per type, that ExpressionFactory binds variables to first.
 */
public class ValueSources {
	public final Map<String, IntValueSource> ints;
	public final Map<String, FloatValueSource> floats;
	public final Map<String, DoubleValueSource> doubles;
	public final Map<String, BooleanValueSource> booleans;
	public final Map<String, StringValueSource> strings;

	/**
	 * Nothing here checks for null maps, or for a name that appears in more than one map.
	 */
	public ValueSources(Map<String, IntValueSource> ints, Map<String, FloatValueSource> floats, Map<String, DoubleValueSource> doubles, Map<String, BooleanValueSource> booleans, Map<String, StringValueSource> strings) {
		this.ints = ints;
		this.floats = floats;
		this.doubles = doubles;
		this.booleans = booleans;
		this.strings = strings;
	}
}
