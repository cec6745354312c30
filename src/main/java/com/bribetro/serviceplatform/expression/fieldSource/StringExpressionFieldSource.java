/*
 * Wraps a string expression as a value source. Document-number lookups are cached for the last
 * number, and Document lookups evaluate directly.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import com.bribetro.serviceplatform.expression.serviceplatform.StringSPExpression;

import java.io.IOException;

import org.apache.lucene.document.Document;

public class StringExpressionFieldSource extends ExpressionFieldSource
			implements StringValueSource{
	
	private String lastValue = null;
	
	public StringExpressionFieldSource(String name, StringSPExpression expr) {
		super(name,expr);		
	}

	@Override
	public String getValue(int doc) throws IOException {
		// Evaluates only on a new document number; the same number returns the cached string, null
		// included.
		if(doc != lastDoc){
			lastValue = ((StringSPExpression)expr).evaluate(doc);
			lastDoc = doc;			
		}		
		return lastValue;
	}

	@Override
	public Comparable<?> getComparable(int doc) throws IOException {
		// The String itself is returned as the Comparable.
		return getValue(doc);
	}

	@Override
	public String getValue(Document doc) {
		return ((StringSPExpression)expr).evaluate(doc);
	}

}
