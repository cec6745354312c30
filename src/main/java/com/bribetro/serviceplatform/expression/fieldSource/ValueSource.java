/*
 * Base contract for per-document value providers: they accept a reader with its docBase and a
 * scorer, expose a name, and return a comparable value for a document number.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Scorer;

public interface ValueSource {
	
	public void setNextReader(IndexReader reader, int docBase) throws IOException;

	public void setScorer(Scorer scorer);

	public String getName();

	public Comparable<?> getComparable(int docNo) throws IOException;

}
