/*
 * Runs a step made of hard-coded queries and turns result-set rows into ResultValueRows. excecute
 * runs each query setting's driver query in ascending key order, passing this step, the result
 * bucket and the slate. fillResults builds one row from the result set's current position: columns
 * that match the DataStore's fields are read through each field's value reader, and any other
 * labelled column is read as an integer. A row whose referer value matches a cell already in the
 * slate under the reference field goes into that cell's referred-by bucket instead of the main
 * bucket.
 */
package com.bribetro.serviceplatform.resources.step;

import com.mysql.jdbc.ResultSetMetaData;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.HardCodedQuerySetting;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.ResultValueRow;
import com.bribetro.serviceplatform.resources.ResultValueRowSource;
import com.bribetro.serviceplatform.resources.Strategy2;
import com.bribetro.serviceplatform.resources.values.IntValue;
import com.bribetro.serviceplatform.resources.values.ValueAtoms;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class HardCodedStep extends Step{
    private HashMap<Field,String> aliases = new HashMap<Field,String>();
    private TreeMap<Integer,HardCodedQuerySetting> hardCodedQuerySettings = new TreeMap<Integer,HardCodedQuerySetting>();
    public HardCodedStep(TreeMap<Integer,HardCodedQuerySetting> hardCodedQuerySettings,HashMap<Field,String> aliases,Strategy2 strategy){
        super(strategy);
        this.aliases = aliases;
        this.hardCodedQuerySettings = hardCodedQuerySettings;
    }
    public HashMap<Field,String> getAliases(){
        return aliases;
    }
    public void setAliases(HashMap<Field,String> aliases){
        this.aliases = aliases;
    }
    public TreeMap<Integer,HardCodedQuerySetting> getQuerySettings(){
        return hardCodedQuerySettings;
    }
    @Override
    public void excecute(ResultBucket resBucket,HashMap<Field, HashMap<String, CellTuple>> slate)throws MaxPoolConnectionException,SPSQLException{
        // TreeMap keys iterate in ascending order, so a setting with a lower key always runs
        // before one with a higher key.
        for(Integer order:hardCodedQuerySettings.keySet()){
            hardCodedQuerySettings.get(order).getDriver().getHCQuery().execute(this, hardCodedQuerySettings.get(order), resBucket, slate);
        }
    }
    public void fillResults(SPResultSet res,DataStore ds,HashMap<Field,String> aliases,ResultBucket resBucket,HashMap<Field, HashMap<String, CellTuple>> slate,HardCodedQuerySetting querySetting)throws SQLException,SPSQLException{
        HashMap<String, ResultValueRowSource> rowLevelSource = strategy.getRowLevelSource();
        Set<Field> ignoreFields=querySetting.getIgnoreFields();
        Field reference = querySetting.getReference(); 
        Field referer = querySetting.getReferer();
        ResultValueRow valRow = null;
        boolean rowNotYetAdded = true;
        // A DataStore registered with a row-level source gets that source's row type, such as a
        // transformed row; any other store gets a plain ResultValueRow.
        if(rowLevelSource.containsKey(ds.getName())) {
        	valRow = rowLevelSource.get(ds.getName()).newResultValueRow(ds,aliases,slate);
        }
        else{
        	valRow = new ResultValueRow();
        }
        ResultSetMetaData md = (ResultSetMetaData)res.getMetaData();
    	// The size is set up front so that addColumn can place each cell at i - 1, because JDBC
    	// column indexes start at 1.
    	valRow.setRowSize(md.getColumnCount());
    	for (int i = 1; i <= md.getColumnCount(); i++){
            String columnName = md.getColumnLabel(i);
    	    // Unlabelled columns are skipped, and their slot in the row stays unfilled.
    	    if(columnName != null && !columnName.isEmpty()){
    	    	Field field = null;
    	    	CellTuple cell = null;
    	    	ValueAtoms valAtom = null;
        	    if(ds.getFields().containsKey(columnName)) {
        	    	field = ds.getField(columnName);
        	        // A null value produces no cell, and that column also skips the referer check.
        	        valAtom = field.getValueReader().readValue(res, field.getName());
        	        if(valAtom != null){
        	        	cell = field.createCellTuple(valAtom,aliases);
        	        	
        	        	// The cell is still created, and the referer check below still runs, for
        	        	// ignored queries and fields; they are only left out of the row.
        	        	if(querySetting.ignoreQuery() || ignoreFields.contains(field)){
        	        		
        	        	}
        	        	else{
        	        		 valRow.addColumn(cell,i - 1,slate);
        	        	}
        	        	if(referer == field){
        	        		// The slate must already hold a map for the reference field; values
        	        		// are matched by their toString form.
        	        		HashMap<String, CellTuple> valMap = slate.get(reference);
        	        		String val = valAtom.toString();
        	        		if(valMap.containsKey(val)){
        	        			CellTuple referringFieldCell = valMap.get(val);         			
        	        			ResultBucket referredByResult = referringFieldCell.getReferredByResult();
        	        			if(referredByResult == null){
        	        				referredByResult = new ResultBucket();
        	        				referringFieldCell.setReferredByResult(referredByResult);
        	        				
        	        			}
        	        			// The row now belongs to the referring cell's bucket, so it is not
        	        			// added to resBucket as well.
        	        			rowNotYetAdded = false;
        	        			referredByResult.addRow(ds, valRow);
        	        		}
        	        	}
        	        }
        	    }
        	    else{
        	    	// A column the DataStore does not define, such as a computed count aliased in
        	    	// the query, gets a fresh INT field for each row and is read with getInt.
        	    	field = new Field(columnName,"INT");
        	        valAtom = new IntValue(res.getInt(columnName));
        	        cell = new CellTuple(field,valAtom,aliases);
        	        valRow.addColumn(cell,(i - 1),slate);

        	    }
        	    
    	    }
    	}
    	// Only rows that were not attached to a referring cell reach the main result bucket.
    	if(rowNotYetAdded){
    		resBucket.addRow(ds,valRow);
    	}

    }
}
