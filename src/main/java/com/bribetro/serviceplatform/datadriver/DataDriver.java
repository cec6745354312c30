/*
 * Base for drivers that give DataStores connection handles, value readers and query builders,
 * exposed to Rhino as a ScriptableObject. Subclasses supply the stores, handles, readers and
 * builders, and getHandle and returnHandle pair around each use of a connection. Value readers are
 * created once per type name and cached in valueReaders.
 */
package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connection.db.DatabaseConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.resources.values.ValueReader;

import java.util.HashMap;

import org.mozilla.javascript.ScriptableObject;

abstract public class DataDriver  extends ScriptableObject {

	/**
	 * Cache keyed by type name, filled by getValueReader.
	 */
	protected HashMap<String, ValueReader> valueReaders = new HashMap<String, ValueReader>();
	
	protected String name;
	
	abstract public void addDataStores(HashMap<String,DataStore> dataStores);

	abstract public DataStore getDataStore(String dataStoreName);

	abstract public HashMap<String,DataStore> getDataStores();
	
	abstract public DatabaseConnection getHandle() throws MaxPoolConnectionException;
	abstract public void returnHandle(DatabaseConnection connection) ;
	
	abstract public ValueReader createValueReader(String type);
	
	abstract public SelectQuery getSelectQuery();
	abstract public HardCodedQueryBuilder getHCQuery();
	
		
	/**
	 * A null from createValueReader is not cached, so an unknown type is asked for again on each
	 * call.
	 */
	public ValueReader getValueReader( String type ){
		if( valueReaders.containsKey(type) ){
			return valueReaders.get(type) ;
		}else {
			ValueReader valReader = createValueReader( type ) ;
			if( valReader != null )
				valueReaders.put(type, valReader ) ;
			
			return valReader ;
		}
	}
	
	/**
	 * Returns the given field unchanged here.
	 */
	public Field getActualField( Field f ){
		return f ;
	}
	
	public void setName( String name ){
		this.name = name;
	}
	
	public String getName(){
		return name ;
	}
	
	
}
