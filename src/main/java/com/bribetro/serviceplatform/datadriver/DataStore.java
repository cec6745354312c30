/*
 * Describes one named store: its fields, substitution fields, keys, foreign keys and the
 * DataDriver that serves it. setFields must run before buildKeys, buildForeignKeys and setDriver,
 * since they look up or iterate fields. setFields and setSubstitutionFields tie each field back to
 * this store. setDriver gives each field the driver's value reader for its type.
 * getFieldEnsureExists adds '@'-prefixed names on demand as STRING fields.
 */
package com.bribetro.serviceplatform.datadriver;

import java.util.HashMap;
import java.util.HashSet;

public class DataStore {

	private HashMap<String,Field> fields ;
	private HashMap<String, Field> substitutionFields;
	/**
	 * Keyed by field name, so a name given twice keeps the later key.
	 */
	private HashMap<String,Key> keys = new HashMap<String, Key>();
	private HashMap<String,ForeignKey> foreignKeys= new HashMap<String, ForeignKey>();
	
	private DataDriver dataDriver ;
	private String name = "";
	
	public DataStore( String name ){
		this.name = name ;
	}
	
	/**
	 * Stores the caller's map itself and ties each of its fields to this store.
	 */
	public void setFields(HashMap<String, Field> fields){
		this.fields = fields;
		for( String fname: fields.keySet()){
			Field f = fields.get(fname) ;
			f.setDataStore( this ) ;
		}
	}
	
	public void setSubstitutionFields(HashMap<String, Field> fields){
		this.substitutionFields = fields;
		for( String fname: fields.keySet()){
			Field f = fields.get(fname) ;
			f.setDataStore( this ) ;
		}
	}
	
	public void buildKeys( HashMap<String, String> strKeys ){
		for( String fieldKeyName : strKeys.keySet() ){
			// A name missing from fields gives a Key holding a null field; the map's value becomes
			// the key type.
			Key key = new Key( fields.get(fieldKeyName) , strKeys.get(fieldKeyName)  );
			keys.put( fieldKeyName , key );
		}
	}
	
	/**
	 * Returns the new foreign keys as well as storing them; their referenced Field stays null
	 * until setRefrence is called.
	 */
	public HashSet<ForeignKey> buildForeignKeys( HashMap<String, String> strForeignKeys ){
		HashSet<ForeignKey> fkeys = new HashSet<ForeignKey>() ;
		for( String fieldKeyName : strForeignKeys.keySet() ){
			ForeignKey fkey = new ForeignKey( fields.get(fieldKeyName) , strForeignKeys.get(fieldKeyName) );
			foreignKeys.put(fieldKeyName,fkey);
			fkeys.add(fkey);
		}
		
		return fkeys;
	}
	
	public void setDriver( DataDriver driver){
		dataDriver = driver;
		// Fields whose type the driver has no reader for get a null reader.
		for( Field f : fields.values() ){
			f.setValueReader(dataDriver.getValueReader( f.getType() ));
		}
	}
	
	public Field getFieldEnsureExists( String fieldName ){
		Field f ;
		if( !fields.containsKey(fieldName) && fieldName.startsWith("@")  ){
			fieldName = fieldName.substring(1);
			// A field of that plain name is kept, with its type, reader and key links.
			if( fields.containsKey(fieldName) ){
				return fields.get(fieldName);
			}
			
			f = new Field(fieldName, "STRING");
			f.setDataStore(this);
			// Without a driver the reader stays null; a later setDriver fills it, because the
			// field is now in fields.
			if( dataDriver != null )
				f.setValueReader(dataDriver.getValueReader( f.getType() ));
			
			fields.put(fieldName, f );
		}else
			f = fields.get(fieldName) ;
		
		return f;
	}
	
	public Field getField( String fieldName ){
		return fields.get( fieldName );
	}
	
	public Field getSubstituionField( String fieldName ){
		System.out.println("TEST CASE -1 "+substitutionFields.keySet());
		return substitutionFields.get( fieldName );
	}
	
	public String getName(){
		return name;
	}
	
	@Override
	public String toString(){
		String str = "===================================\n";
		str += "Fields:\n" ;
		for( String fName : fields.keySet()){
			str += fields.get(fName).toString()+"\n" ;
		}
		str += "Keys:\n" ;
		for( String KeyName : keys.keySet()){
			str += keys.get(KeyName).toString() +"\n";
		}
		
		str += "Foreign-Keys:\n" ;
		for( String fKey : foreignKeys.keySet()){
			str += foreignKeys.get(fKey).toString() +"\n";
		}
		str += "===================================\n";
		
		return str;
	}
	
	
	public HashMap<String,ForeignKey> getForeignKeys(){
		return foreignKeys;
	}

	public HashMap<String,Key> getKeys(){
		return keys;
	}

	public DataDriver getDriver() {
		return dataDriver;
	}

	public HashMap<String,Field> getFields() {
		return fields;
	}

	public HashMap<String, Field> getSubstitutionFields() {
		return substitutionFields;
	}
	
}
