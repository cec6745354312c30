/*
 * Adds double-typed lookups, by stored Document or by document number, to the base contract.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import java.io.IOException;

import org.apache.lucene.document.Document;

public interface DoubleValueSource extends ValueSource{
	
	public double getValue(Document doc);
	
	public double getValue(int docNo) throws IOException;	

}
