/*
 * Adds boolean-typed lookups, by stored Document or by document number, to the base value-source
 * contract.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import java.io.IOException;

import org.apache.lucene.document.Document;

public interface BooleanValueSource extends ValueSource{
	
	public boolean getValue(Document doc);
	
	public boolean getValue(int docNo) throws IOException;	
	

}
