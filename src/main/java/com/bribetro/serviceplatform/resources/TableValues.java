/*
 * Collects RowValues in order, beginning with the one given to the constructor; addValues appends
 * another.
 */
package com.bribetro.serviceplatform.resources;

import java.util.Vector;

class TableValues implements Values{

	
	private Vector<RowValues> vals;
	
	public TableValues(RowValues val){
		vals=new Vector<RowValues>();
		addValues(val);
	}
	
	
	public void addValues( RowValues val){
		vals.add(val);
	}
}
