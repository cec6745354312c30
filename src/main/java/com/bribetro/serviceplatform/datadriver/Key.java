/*
 * An index over a set of fields with a type label. The single-field constructor wraps the field in
 * a new set, and the set-only constructor leaves the type empty. toString prints the fields, then
 * the type.
 */
package com.bribetro.serviceplatform.datadriver;

import java.util.HashSet;

public class Key {

	protected HashSet<Field> indexFields ;
	protected String type="";
	
	public Key(HashSet<Field> indexFields) {
		this.indexFields = indexFields;
	}

	public Key(Field indexField , String type ) {
		HashSet<Field> indexFields = new HashSet<Field>() ;
		indexFields.add(indexField);
		this.indexFields = indexFields;
		this.type = type;
	}

	public Key(HashSet<Field> indexFields, String type) {
		this.indexFields = indexFields;
		this.type = type;
	}	

	public HashSet<Field> getFields(){
		return indexFields;
	}
	
	@Override
	public String toString(){
		return indexFields.toString()+ "[type:"+type+"]";
	}	
}
