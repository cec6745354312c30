/*
 * Wraps an int expression as a value source. It keeps a one-entry cache keyed by document number,
 * and Document lookups evaluate directly.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import com.bribetro.serviceplatform.expression.serviceplatform.IntSPExpression;

import java.io.IOException;

import org.apache.lucene.document.Document;

public class IntegerExpressionFieldSource extends ExpressionFieldSource
				implements IntValueSource {
	
	private int lastValue = 0;
	
	public IntegerExpressionFieldSource(String name, IntSPExpression expr) {
		super(name,expr);
	}	

	@Override
	public int getValue(int doc) throws IOException {
		// Repeated calls for the same document skip evaluation and return lastValue.
		if(doc != lastDoc){
			lastValue = ((IntSPExpression)expr).evaluate(doc);
			lastDoc = doc;			
		}
		return lastValue;
	}

	@Override
	public Comparable<?> getComparable(int doc) throws IOException {
		// Autoboxes to Integer for comparison.
		return getValue(doc);
	}

	@Override
	public int getValue(Document doc) {
		return ((IntSPExpression)expr).evaluate(doc);
	}

}
