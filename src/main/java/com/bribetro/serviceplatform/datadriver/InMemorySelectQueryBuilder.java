package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connection.db.DatabaseConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.query.InMemoryQuery;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.Strategy2;
import com.bribetro.serviceplatform.resources.step.SelectStep;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * In-memory SelectQuery builder. Builds a delimited query string of the form
 * <code>dataStore|X|field|Z|field...|X|whereValue|Z|whereValue...</code>,
 * runs it on the data driver's connection and lets
 * <code>step.fillResults()</code> populate the ResultBucket and slate
 * for every returned row.
 */
public class InMemorySelectQueryBuilder implements SelectQuery {

	@Override
	public void execute( SelectStep step , DataStore ds, Set<Field>selectFields, Map<Field, Field> whereFields, ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate, String postPart, HashMap<String, Field> postPartValueSources) throws MaxPoolConnectionException, SPSQLException {
		StringBuilder strQuery = new StringBuilder(ds.getName());
		StringBuilder strWhere = new StringBuilder();
		 
		strQuery.append("|X|");
		// Every select field is followed by |Z|; the trailing one is trimmed below, and only when
		// a field was added, so the |X| stays.
		for (Field field : selectFields) {
			strQuery.append(field.getName()).append("|Z|");
		}
		if (whereFields != null) {
			for (Field field : whereFields.keySet()) {
				Field referringField = whereFields.get(field);
				// A where field's name is added to the column list only when its source is a
				// different, non-parameter field that has values in the slate.
				if (referringField != null  && referringField != field && !(referringField instanceof Strategy2.ParameterField)) {
					if (slate.containsKey(referringField)) {
						strQuery.append(field.getName()).append("|Z|");
					}
				}
				//collect the values of the referring field from the slate
				HashMap<String, CellTuple> whereValues = slate.get(whereFields.get(field));
				if(whereValues!=null){
					for (String string : whereValues.keySet()) {
						strWhere.append(string).append("|Z|");
					}
				}
			}
			if (strWhere.length() > 0) {
				// Removes the final |Z| so values are separated, not ended, by the delimiter.
				strWhere.delete(strWhere.length() - 3, strWhere.length());
			}
		}
		if (strQuery.toString().endsWith("|Z|")) {
			strQuery.delete(strQuery.length() - 3, strQuery.length());
		}
		strQuery.append("|X|");
		strQuery.append(strWhere);
		String query = strQuery.toString();
		System.out.println(query);
		DatabaseConnection conn = null;
		SPResultSet res = null;
		DataDriver driver = ds.getDriver();
		conn = driver.getHandle();
		
			try{

				InMemoryQuery queryObj = new InMemoryQuery();
				queryObj = (InMemoryQuery) queryObj.setQuery(query);
	
				res = conn.executeQuery(queryObj);
				while( res.next() ){
					step.fillResults(res, ds, selectFields, whereFields, resBucket, slate);
				}
			}catch (SQLException e) {
				throw new SPSQLException( e );
			} catch (Exception e) {
				e.printStackTrace();
				throw new SPSQLException(new SQLException(e));
			}finally{
				if (conn != null){
					driver.returnHandle(conn);
				}
				if( res != null ){
					try {
						res.close();
					} catch (SQLException e) {
						throw new SPSQLException( e );
					}
				}
			}	
	}
}
