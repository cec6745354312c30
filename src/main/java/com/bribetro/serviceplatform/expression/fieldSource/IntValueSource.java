/*
 * Adds int-typed lookups, by stored Document or by document number, to the base contract.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import java.io.IOException;

import org.apache.lucene.document.Document;

public interface IntValueSource extends ValueSource{
	
	public int getValue(Document doc);
	
	public int getValue(int docNo) throws IOException;	

}
