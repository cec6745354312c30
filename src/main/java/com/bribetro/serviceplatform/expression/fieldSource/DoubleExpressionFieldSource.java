/*
 * Wraps a double expression as a value source. Lookups by document number are cached for the last
 * number asked, and Document lookups evaluate directly.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import com.bribetro.serviceplatform.expression.serviceplatform.DoubleSPExpression;

import java.io.IOException;

import org.apache.lucene.document.Document;

public class DoubleExpressionFieldSource extends ExpressionFieldSource 
				implements DoubleValueSource{

	private double lastValue = 0;
	
	public DoubleExpressionFieldSource(String name,DoubleSPExpression expr) {
		super(name,expr);		
	}

	@Override
	public double getValue(int doc) throws IOException {
		// The expression runs only when the document changes, so a run of calls for the same
		// number costs one evaluation.
		if(doc != lastDoc){
			lastValue = ((DoubleSPExpression)expr).evaluate(doc);
			lastDoc = doc;			
		}		
		return lastValue;
	}

	@Override
	public Comparable<?> getComparable(int doc) throws IOException {
		// Autoboxes to Double for comparison.
		return getValue(doc);
	}

	@Override
	public double getValue(Document doc) {
		return ((DoubleSPExpression)expr).evaluate(doc);
	}

}
