/*
 * A single-field key typed "foreign" that names the field it refers to. The name is kept from
 * construction, and the resolved Field stays null until setRefrence is called.
 */
package com.bribetro.serviceplatform.datadriver;

public class ForeignKey extends Key{
	
	private Field reference = null ;
	private String strReference;

	public ForeignKey(Field key,  String referenceField ) {
		super( key , "foreign"  );
		strReference = referenceField ;
	}

	public String getStrReference() {
		return strReference;
	}
	
	public Field getReference(){
		return reference;
	}
	
	public void setRefrence( Field reference ){
		this.reference = reference ;
	}

	@Override
	public String toString(){
		return super.toString()+" refering[ ["+strReference+"] "+reference+"]";
	}
}
