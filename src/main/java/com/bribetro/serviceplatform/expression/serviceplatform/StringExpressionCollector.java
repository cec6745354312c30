/*
 * Wraps another collector, passing each hit on and counting it, while storing the string
 * expression value for that hit.
 */
package com.bribetro.serviceplatform.expression.serviceplatform;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;

import java.io.IOException;

import org.apache.lucene.search.Collector;

public class StringExpressionCollector extends ExpressionCollector {

	protected StringSPExpression expr;
	
	protected Int2ObjectArrayMap<String> vals = new Int2ObjectArrayMap<String>();
	
	public StringExpressionCollector(StringSPExpression expr, Collector c) throws IOException{
		super(c,expr);
		this.expr = expr;
	}
	
	@Override
	public void collect(int doc) throws IOException {
		totalHits++;
		c.collect(doc);
		// values are keyed by the global doc id
		vals.put(doc + docBase, expr.evaluate(doc));
	}
	
	
	/**
	 * The argument is used as the key unchanged, so it must be the global id that collect stored.
	 * Any other id yields the map's default return value.
	 */
	@Override
	public Object getVal(int doc) {
		return vals.get(doc);
	}

}
