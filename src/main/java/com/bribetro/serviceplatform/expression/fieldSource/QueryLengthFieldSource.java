/*
 * An abstract value source that holds one integer taken from a map of per-field query lengths. The
 * integer is fixed in the constructor, and reader or scorer changes are ignored. Subclasses read
 * it through the protected val.
 */
package com.bribetro.serviceplatform.expression.fieldSource;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Scorer;

public abstract class QueryLengthFieldSource implements ValueSource {
	
	String name;
	protected int val;
	
	/**
	 * Name becomes "_qlen_" + field + "_". For "max", val is the largest map value, floored at 0;
	 * for example, {a:3, b:7} gives 7, and an empty map gives 0. For any other field, a missing
	 * key gives 0.
	 */
	public QueryLengthFieldSource(String field, Object2IntOpenHashMap<String> qlens){
		name = "_qlen_"+field+"_";
		val = 0;
		if(field.equals("max")){
			for(int c : qlens.values()){
				if(val < c){
					val = c;
				}
			}			
		} else {
			val = qlens.containsKey(field) ? qlens.getInt(field) : 0;			
		}
	}
	
	@Override
	public void setNextReader(IndexReader reader, int docBase)
			throws IOException {
		// Nothing to be done
	}
	
	@Override
	public void setScorer(Scorer scorer) {
		// Nothing to be done
	}	
	
	@Override
	public String getName() {
		return name;
	}

}
