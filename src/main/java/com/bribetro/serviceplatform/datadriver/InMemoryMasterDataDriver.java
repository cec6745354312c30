package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connection.db.DatabaseConnection;
import com.bribetro.serviceplatform.connection.db.InMemoryMasterDataConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ConfigDependent;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.ResultValueRow;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;
import com.bribetro.serviceplatform.resources.Strategy2;
import com.bribetro.serviceplatform.resources.values.JdbcBlobValueReader;
import com.bribetro.serviceplatform.resources.values.JdbcIntValueReader;
import com.bribetro.serviceplatform.resources.values.JdbcStringValueReader;
import com.bribetro.serviceplatform.resources.values.ValueReader;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Driver that loads a contract's result into memory once. It shares a single connection, so
 * returnHandle has nothing to release.
 */
public class InMemoryMasterDataDriver extends DataDriver implements ConfigDependent{


	public static SelectQuery SELECT_QUERY = new InMemorySelectQueryBuilder();
	
	private HashMap<String, DataStore> dataStores;
	private String contractName;
	private Strategy2 contract;	
	
    private InMemoryMasterDataConnection conn;
    
	public HashMap<String, HashMap<String, HashMap<String, String>>> data = new HashMap<String, HashMap<String, HashMap<String, String>>>();
	private ResultBucket resBucket =new ResultBucket();
	private HashMap<Field, HashMap<String, CellTuple>> slate =new HashMap<Field, HashMap<String, CellTuple>>();
	private ServerConfigurationManager serverConfigManager ;
	private DataStore ds;
	
	public InMemoryMasterDataDriver( String contractName ) throws SQLException {
		this.contractName = contractName;
		this.conn = new InMemoryMasterDataConnection( this );
	}
	
	@Override
	public void addDataStores(HashMap<String, DataStore> dataStores) {
		this.dataStores = dataStores;
		// ds is the first store the map's iterator returns; with several stores, which one that is
		// follows HashMap order. An empty map throws NoSuchElementException.
		this.ds = this.dataStores.get((this.dataStores.keySet().
        		iterator().next()));

		for( DataStore ds :this.dataStores.values() ){
			ds.setDriver( this );
		}
	}

	@Override
	public DataStore getDataStore(String dataStoreName) {
		return dataStores.get( dataStoreName );
	}
	
	@Override
	public HashMap<String,DataStore> getDataStores(){
		return dataStores;
	}
	
	@Override
	public DatabaseConnection getHandle() throws MaxPoolConnectionException{
		return conn ;
	}

	@Override
	public void returnHandle(DatabaseConnection conn) {
	}

	@Override
	public ValueReader createValueReader(String type) {
		if( type.equals("STRING") ){
			return new JdbcStringValueReader();
		}else
		if( type.equals("INT") ){
			return new JdbcIntValueReader();
		}else
		if( type.equals("BLOB")  ){
			return new JdbcBlobValueReader();
		}
		
		return null;
	}

	@Override
	public SelectQuery getSelectQuery() {
		return SELECT_QUERY;
	}

	@Override
	public String getClassName() {
		return "InMemoryMasterDataDriver";
	}

	public Strategy2 getContract() {
		return contract;
	}

	@Override
	//stores the serverConfigManager used to look up the contract
	public void setConfigManager(ServerConfigurationManager serverConfigurationManager) {
		this.serverConfigManager = serverConfigurationManager;
	}
	
	//executes the contract and loads its rows into data, keyed by the key field value
	@Override
	public void useConfigManager() throws Exception {
		Strategy2 strategy = serverConfigManager.getStrategy(contractName);
		System.out.println(contractName);
		System.out.println(strategy);
    	try {
    		//fill the result bucket by executing the contract 
    		strategy.execute(resBucket,slate);

    		resBucket.startIterator(); //initialize the result bucket for iterating through it
    		DataStore ds = null;
			while( (ds =  resBucket.nextDataStore())!=null){ //to get the next dataStore in the result bucket
				
				// Rows are filed under this driver's store of the result store's name, else under
				// this.ds, the store chosen in addDataStores.
				DataStore memDs = this.ds;
				if( dataStores.containsKey(ds.getName()) ){
					memDs = dataStores.get(ds.getName());
				}
				resBucket.startDSIterator(); //initialize the iteration of the data store
				
				if(!data.containsKey(memDs.getName())){
					data.put(memDs.getName(), new HashMap<String,HashMap<String,String>>());
				}
				
				while(resBucket.nextRow()){ //to iterate through all the rows in a result bucket 

					HashMap<String, String> dataToWrite = new HashMap<String, String>();
					
					ResultValueRow row = resBucket.getRow(); //to get the particular row
					Vector<CellTuple> rowData = row.getData(); //to get the row data

					// A row with no key cell is stored under the empty key, and a later such row
					// replaces the earlier one.
					String keyValue = "";
					int i=0;
					
					for(i=0;i <rowData.size(); i++ ){
						CellTuple cell = rowData.get(i);
						Field f = cell.getField();
						if(memDs.getKeys().containsKey(f.getName())){
							keyValue = cell.getValue().toString();
						}else{
							dataToWrite.put(f.getName(), cell.getValue().toString());
						}
					}
					// Written once the row's cells are read, under its key.
					data.get(memDs.getName()).put(keyValue, dataToWrite);
				}
			}
		} catch (SPSQLException e) {
			e.printStackTrace();
			throw e;
		} catch (MaxPoolConnectionException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public HardCodedQueryBuilder getHCQuery() {
		// Hard-coded queries are not supported by this driver.
		return null;
	}
	
    
}
