package com.bribetro.serviceplatform.expression.fieldSource;

import com.bribetro.serviceplatform.expression.serviceplatform.SPExpression;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Scorer;

/**
 * Value source over an expression; the typed subclasses keep the value of lastDoc. Doc numbers
 * start again in a new reader, so setNextReader forgets lastDoc.
 */
public abstract class ExpressionFieldSource implements ValueSource {
	private final String name;
	protected final SPExpression expr;
	/**
	 * -1 matches no document number, so the first document after a reset is always computed.
	 */
	protected int lastDoc = -1;

	public ExpressionFieldSource(String name, SPExpression expr) {
		this.name = name;
		this.expr = expr;
	}

	@Override
	public void setNextReader(IndexReader reader, int docBase) throws IOException {
		// Forgotten because the same doc number in the new reader is another document.
		lastDoc = -1;
		expr.setNextReader(reader, docBase);
	}

	@Override
	public void setScorer(Scorer scorer) {
		expr.setScorer(scorer);
	}

	@Override
	public String getName() {
		return name;
	}
}
