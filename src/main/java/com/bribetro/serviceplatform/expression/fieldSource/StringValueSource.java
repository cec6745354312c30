/*
 * Adds String-typed lookups, by stored Document or by document number, to the base contract.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import java.io.IOException;

import org.apache.lucene.document.Document;

public interface StringValueSource extends ValueSource {
	
	public String getValue(Document doc);
	
	public String getValue(int docNo) throws IOException;	

}
