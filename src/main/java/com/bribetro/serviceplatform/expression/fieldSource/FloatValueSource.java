package com.bribetro.serviceplatform.expression.fieldSource;

import java.io.IOException;

import org.apache.lucene.document.Document;

/**
 * Float source readable by doc number or from a loaded document.
 */
public interface FloatValueSource  extends ValueSource{
	
	public float getValue(Document doc);
	
	public float getValue(int docNo) throws IOException;	

}
