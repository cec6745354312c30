/*
 * Wraps a float expression as a value source. It caches the result for the last document number,
 * and Document lookups go straight to the expression.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import com.bribetro.serviceplatform.expression.serviceplatform.FloatSPExpression;

import java.io.IOException;

import org.apache.lucene.document.Document;

public class FloatExpressionFieldSource extends ExpressionFieldSource 
						implements FloatValueSource {

	private float lastValue = 0;
	
	public FloatExpressionFieldSource(String name,FloatSPExpression expr) {
		super(name,expr);
	}

	@Override
	public float getValue(int doc) throws IOException {
		// The expression is evaluated only when the document number changes; otherwise the
		// previous float is returned.
		if(doc != lastDoc){
			lastValue = ((FloatSPExpression)expr).evaluate(doc);
			lastDoc = doc;			
		}
		return lastValue;
	}

	@Override
	public Comparable<?> getComparable(int doc) throws IOException {
		// Autoboxes to Float for comparison.
		return getValue(doc);
	}

	@Override
	public float getValue(Document doc) {
		return ((FloatSPExpression)expr).evaluate(doc);
	}

}
