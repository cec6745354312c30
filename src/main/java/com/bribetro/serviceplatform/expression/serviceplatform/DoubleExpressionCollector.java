package com.bribetro.serviceplatform.expression.serviceplatform;

import it.unimi.dsi.fastutil.ints.Int2DoubleArrayMap;

import java.io.IOException;

import org.apache.lucene.search.Collector;

/**
 * Wraps a collector and records the expression's value for every document it collects, keyed by
 * global doc id (segment doc plus docBase).
 */
public class DoubleExpressionCollector extends ExpressionCollector{
	protected DoubleSPExpression expr;
	protected Int2DoubleArrayMap vals = new Int2DoubleArrayMap();
	
	public DoubleExpressionCollector(DoubleSPExpression expr, Collector c) throws IOException {
		super(c, expr);
		this.expr = expr;
	}
	
	@Override
	public void collect(int doc) throws IOException {
		totalHits++;
		// The wrapped collector receives the document before the expression is evaluated, so an
		// IOException from evaluation happens after c has collected it.
		c.collect(doc);
		// Int2DoubleArrayMap does a linear search, so cost per put grows with the number of
		// documents collected.
		vals.put(doc + docBase, expr.evaluate(doc));
	}
	
	@Override
	public Object getVal(int doc){
		// An uncollected doc gives the map's default return value, 0.0, boxed, rather than null.
		return vals.get(doc);
	}
}
