/*
 * Base Lucene collector that wraps another collector and an SPExpression, forwarding each segment
 * reader and scorer to both so the expression reads the segment being collected; subclasses record
 * values and expose them through getVal.
 */
package com.bribetro.serviceplatform.expression.serviceplatform;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

public abstract class ExpressionCollector extends Collector{
	protected final Collector c;
	protected int totalHits;
	protected int docBase;
	private SPExpression expr;

	public ExpressionCollector(Collector c, SPExpression expr) throws IOException {
		super();
		this.c = c;
		this.totalHits = 0;
		this.expr = expr;
	}

	@Override
	public boolean acceptsDocsOutOfOrder() {
		return c.acceptsDocsOutOfOrder();
	}

	@Override
	public void setNextReader(IndexReader reader, int docBase) throws IOException {
		// Kept for subclasses, which add it to segment doc ids to form global ids.
		this.docBase = docBase;
		c.setNextReader(reader, docBase);
		expr.setNextReader(reader, docBase);
	}

	@Override
	public void setScorer(Scorer scorer) throws IOException {
		c.setScorer(scorer);
		expr.setScorer(scorer);
	}
	
	public abstract Object getVal(int doc);
}
