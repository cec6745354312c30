/*
 * Wraps a boolean expression as a value source. Lookups by document number go through a one-entry
 * cache. Lookups by a stored Lucene Document call the expression directly. The casts rely on the
 * constructor accepting only a BooleanSPExpression.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import com.bribetro.serviceplatform.expression.serviceplatform.BooleanSPExpression;

import java.io.IOException;

import org.apache.lucene.document.Document;

public class BooleanExpressionFieldSource extends ExpressionFieldSource
                    implements BooleanValueSource{

	
	private boolean lastValue = false;
	
	public BooleanExpressionFieldSource(String name,BooleanSPExpression expr) {
		super(name,expr);
	}

	@Override
	public boolean getValue(int doc) throws IOException {
		// The expression is re-evaluated only when the number differs from lastDoc, which is
		// inherited, so repeated calls for the same document reuse lastValue.
		if(doc != lastDoc){
			lastValue = ((BooleanSPExpression)expr).evaluate(doc);
			lastDoc = doc;			
		}
		return lastValue;
	}

	@Override
	public Comparable<?> getComparable(int doc) throws IOException {
		// Autoboxes the cached result to a Boolean so that it can be compared.
		return getValue(doc);
	}

	@Override
	public boolean getValue(Document doc) {
		return ((BooleanSPExpression)expr).evaluate(doc);
	}

}
