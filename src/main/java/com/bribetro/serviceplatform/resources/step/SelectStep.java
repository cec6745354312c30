/*
 * Runs one select step per data store, in the stores' insertion order. excecute skips any store
 * whose where-clause source fields have no values in the slate yet, and passes the step itself
 * plus that store's fields, where map and post part to the store driver's select query.
 * fillResults turns one result row into a ResultValueRow. It files that row under each
 * earlier-step slate cell whose value it matches, or into the main bucket if none match.
 */
package com.bribetro.serviceplatform.resources.step;

import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.ResultValueRow;
import com.bribetro.serviceplatform.resources.Strategy2;
import com.bribetro.serviceplatform.resources.values.ValueAtoms;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is built for SELECT operations/queries <select> step of orchestration xml
 * @see StepSetting.buildStep()
 *
 */
public class SelectStep extends Step{

	/*
	 * Contains list of all fields grouped by their datastore objects, part of select queries
	 */
	private LinkedHashMap<DataStore, HashSet<Field>> selects = null;
	
	/*
	 * Contains WHERE clause for each data source
	 */
	private LinkedHashMap<DataStore, HashMap<Field, Field>> whereCluase = null;

	private HashMap<DataStore, String> dsWisePostPart;
	private HashMap<DataStore, HashMap<String, Field>> dsWisePostPartValueSources = null;

	
	public SelectStep(LinkedHashMap<DataStore, HashSet<Field>> selects, LinkedHashMap<DataStore, HashMap<Field, Field>> whereCluase, HashMap<DataStore, String> dsWisePostPart, HashMap<DataStore, HashMap<String, Field>> dsWisePostPartValueSources, Strategy2 strategy){
		super(strategy);
		this.selects = selects;
		this.whereCluase = whereCluase; 
		this.dsWisePostPart = dsWisePostPart;
		this.dsWisePostPartValueSources = dsWisePostPartValueSources;
	}

	/**
	 * This method executes all SELECT queries in a secuential way
	 * @see Step.excecute()
	 */
	public void excecute(ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate) throws MaxPoolConnectionException, SPSQLException {
		// The LinkedHashMap keeps store order stable, so queries always run in the order the
		// stores were added.
		for (DataStore ds :selects.keySet()){
			SPResultSet res = null;
			if( validate(ds, resBucket, slate) ){
				// A store with no post-part value sources gets null here, as does one with no
				// where clause.
				ds.getDriver().getSelectQuery().execute(this, ds, selects.get(ds), whereCluase.containsKey(ds) ? whereCluase.get(ds) : null, resBucket, slate, (dsWisePostPart.containsKey(ds) ? dsWisePostPart.get(ds):null), dsWisePostPartValueSources.get(ds));
			}
		}
	}

	/**
	 * This method validates a data source for the conditions provided before hit.
	 * @see Path.buildFinalSelects()
	 */
	private boolean validate(DataStore ds, ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate){
		HashMap<Field, Field> whereFields = null;
		if (whereCluase.containsKey(ds)) {
			whereFields = whereCluase.get(ds);
			for (Field field : whereFields.keySet()) {
				HashMap<String, CellTuple> whereValues = slate.get(whereFields.get(field));
				// One empty source is enough to skip the store. For example, with where {A -> P},
				// the store is skipped when the slate has no entry for P or an empty map for it.
				if( (whereValues == null || whereValues.size() == 0) ) {
					return false;
				}
			}
		}
		
		return true;
	}
	
		/**
		 * This method processes the resultset of select query
		 */
		public void fillResults( SPResultSet res, 
										DataStore ds, 
										Set<Field> selectFields, 
										Map<Field, Field> whereFields, 
										ResultBucket resBucket, 
										HashMap<Field, HashMap<String, CellTuple>> slate ) throws SPSQLException, SQLException{


		ResultValueRow valRow = new ResultValueRow(); 
		valRow.setRowSize(selectFields.size());
		// The index advances even when a value is null, so each cell keeps the column position of
		// its field in the iteration order.
		int i = 0;
		for (Field field : selectFields ) {
			ValueAtoms valAtom = field.getValueReader().readValue(res, field.getName());
			if( valAtom != null){
				CellTuple cell = new CellTuple(field, valAtom );
				valRow.addColumn(cell, i, slate);
			}
			i++;
		}
		
		boolean rowNotYetAdded = true;
		if(whereFields != null){
			for(Field field : whereFields.keySet()){
				Field referringField= whereFields.get(field);
				// Only links to fields already holding earlier results count; parameters, self
				// links and fields absent from the slate are ignored.
				if(referringField != null && referringField != field && !(referringField instanceof Strategy2.ParameterField) && slate.containsKey(referringField)){
					ValueAtoms valAtom = field.getValueReader().readValue(res, field.getName());
					if(valAtom == null){
						continue;
					}
					// Matching is done on the string form of the value, since the slate maps are
					// keyed by strings.
					String val = valAtom.toString();
					HashMap<String, CellTuple> valMap = slate.get(referringField);
					if(valMap.containsKey(val)){
						CellTuple cell = valMap.get(val);
						ResultBucket referredByResult = cell.getReferredByResult(); 
						if(referredByResult ==null){
							referredByResult = new ResultBucket();
							cell.setReferredByResult(referredByResult);
						}
						// A row can be attached to several cells when more than one where field
						// matches, but it then skips the main bucket.
						rowNotYetAdded = false;
						referredByResult.addRow(ds, valRow);
					}
				}
			}
		}
		
		// Add to result bucket as the it's not assisgning any value to previous step tuple
		if( rowNotYetAdded )
			resBucket.addRow(ds, valRow);
	}

}
