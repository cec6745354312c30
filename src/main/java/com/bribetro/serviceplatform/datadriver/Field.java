/*
 * Describes a column by name, by a type string that selects its ValueReader, by the DataStore it
 * belongs to and by a nullable flag. DataStore sets the store and the reader, and createCellTuple
 * pairs the field with a value and aliases into a CellTuple.
 */
package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.values.ValueAtoms;
import com.bribetro.serviceplatform.resources.values.ValueReader;

import java.util.HashMap;

public class Field {

	protected String name ; 
	protected String type ;
	protected DataStore dataStore;
	protected ValueReader valueReader;
	/**
	 * False unless setIsNullable changes it.
	 */
	protected boolean isNullable = false;
	
	public Field( String name , String type ){
		this.name = name ;
		this.type = type ;
	}
	
	public void setDataStore( DataStore ds){
		dataStore = ds ;
	}
	
	public String getName(){
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setType( String type ){
		this.type = type ;
	}
	
	public String getType(){
		return type;
	}
	
	public DataStore getDataStore(){
		return dataStore;
	}
	
	@Override
	public String toString(){
		String str;
		if( dataStore != null ){
			str = "[DS :"+dataStore.getName()+" Name:"+name +" type:"+type+"]";
		}else{
			str = "Name:"+name +" type:"+type;
		}
		return str;
	}

	public void setValueReader( ValueReader valueReader ){
		this.valueReader = valueReader ;
	}
	
	public ValueReader getValueReader() {
		return valueReader;
	}
	
	public CellTuple createCellTuple(ValueAtoms val, HashMap<Field, String> aliases) {
		// Passes this field itself, so the tuple refers back to its column.
		return new CellTuple( this , val,aliases);
	}
	
	public boolean isNullable(){
		return isNullable;
	}
		
	public void setIsNullable( boolean nullable ){
		isNullable = nullable;
	}
	
}
