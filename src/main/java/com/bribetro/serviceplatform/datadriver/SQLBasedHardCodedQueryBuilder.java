/*
 * Runs a configured SQL text after replacing each placeholder key with the slate values of its
 * field, then gives every returned row to the HardCodedStep. A "select" type query may yield
 * several result sets, and all of them are read. Any other type runs through executeUpdate. The
 * connection comes from the driver of the query setting's data store, and it is handed back after
 * the result set is closed.
 */
package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connection.db.MySQLDatabaseConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.query.MySqlQuery;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.HardCodedQuerySetting;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.step.HardCodedStep;

import java.sql.SQLException;
import java.util.HashMap;

public class SQLBasedHardCodedQueryBuilder implements HardCodedQueryBuilder {

	// escapes a value placed inside a quoted SQL string literal
	private static String escapeSqlString(String value) {
		// Backslashes are doubled first, so the ones added before quotes are not doubled again:
		// a'b\c becomes a\'b\\c.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public void execute(HardCodedStep step,HardCodedQuerySetting querySetting, ResultBucket resBucket,
			HashMap<Field, HashMap<String, CellTuple>> slate) 
					throws MaxPoolConnectionException, SPSQLException {

		String query = querySetting.getQuery();
		HashMap<String, Field> valSources = querySetting.getExternalValueSources();

		// replacing external values in query
		Field f = null;
		for(String key : valSources.keySet() ) {
			f = valSources.get(key);
			String quotes = "";
			// STRING, STRINGRANGE and STRINGARRAY values are quoted
			if(f.getType().startsWith("STRING")) {
				quotes = "'";
			}
			HashMap<String, CellTuple> values = slate.get(f);
			
			StringBuilder replacement = new StringBuilder();
			if(values != null) {
				if(f.getType().equals("STRINGRANGE")) {
					// low end first; one value stands for both ends when they are equal
					String high = null;
					// low is the first key in the map's iteration order and high is the last. With
					// the single value x the text becomes 'x' and 'x'.
					for(String string : values.keySet()) {
						high = string;
					}
					replacement.append("'").append(escapeSqlString(values.keySet().iterator().next())).append("' and '").append(escapeSqlString(high)).append("'");
				}
				else {	
					for(String string : values.keySet()) {
						// Only quoted values are escaped; INT values {3, 7} are inserted as "3,
						// 7", in map iteration order.
						replacement.append(quotes).append(quotes.isEmpty() ? string : escapeSqlString(string)).append(quotes).append(", ");
					}
					// Drops the ", " after the last value.
					replacement.delete(replacement.length()-2, replacement.length());
				}
			}
			else {
				if(f.isNullable()) {
					replacement.append("null");
				}
				else {
					// A non-nullable field with no slate values ends execute here, before any
					// connection is taken or row is filled.
					return;
				}
			}
			if(replacement.length() > 0) {
				// String.replace swaps every occurrence of the key in the query text.
				query = query.replace(key, replacement.toString());
			}
		}
		MySQLDatabaseConnection conn=null;
		SPResultSet res=null;
		// The handle is taken outside the try, so a MaxPoolConnectionException passes through
		// unwrapped.
		conn = (MySQLDatabaseConnection) querySetting.getDataStore().getDriver().getHandle();
		System.out.println("query ::" + query );
		try {
			MySqlQuery mqObj = new MySqlQuery();
			mqObj = (MySqlQuery) mqObj.setQuery(query);
			String type = querySetting.getType();
			if(type.equals("select")) {
				res = conn.executeQuery(mqObj);
				// After each result set is drained, the next one is read while hasMoreResults is
				// true. The loop stops when there are no more sets or the next one is null.
				returnresult:while (true) {
					while(res.next()) {
						DataStore ds=querySetting.getDataStore();
						step.fillResults(res,ds,step.getAliases(),resBucket,slate,querySetting);
					}
					if(conn.hasMoreResults()) {
						res = conn.getNextResultSet();
						if(res==null) break returnresult;
					}
					else {
						break returnresult;
					}
				}
			}
			else {
				// Any type other than "select" runs as an update, and the rows it returns are
				// filled in the same way.
				res = conn.executeUpdate(query);
				while(res.next())  {
					System.out.println("CALLING FILL RESULTS");
					DataStore ds=querySetting.getDataStore();
					step.fillResults(res,ds,step.getAliases(),resBucket,slate,querySetting);
				}
			}
		} catch (SQLException e) {
			throw new SPSQLException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SPSQLException(new SQLException(e));
		} finally {
			// The result set is closed before its connection goes back to the pool.
			try {
				if(res!=null) {
					res.close();
				}
			} catch (SQLException e) {
				throw new SPSQLException(e);
			} finally {
				if(conn!=null) {
					querySetting.getDataStore().getDriver().returnHandle(conn);
				}
			}
		}

	}

}
