/*
 * Builds and runs a SQL select for a data store. The columns are taken from selectFields, plus any
 * where column whose referring field already has slate values. Each where condition takes its
 * values from the slate entry of its referring field, and an optional postPart is appended with
 * its placeholder keys filled in. Conditions with several values or a range use ? placeholders
 * bound as strings through a prepared statement, while single values are written into the text.
 * Every row goes to step.fillResults, and the handle is handed back after the result set is
 * closed.
 */
package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connection.db.DatabaseConnection;
import com.bribetro.serviceplatform.connection.db.MySQLDatabaseConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.resultset.JDBCResultSet;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.query.MySqlQuery;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.Strategy2;
import com.bribetro.serviceplatform.resources.step.SelectStep;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SQLBasedSelectQueryBuilder implements SelectQuery {

	private String  buildValues() {
		return null;	
	}

	// escapes a value placed inside a quoted SQL string literal
	private static String escapeSqlString(String value) {
		// Backslashes are doubled first, then quotes escaped: a'b\c becomes a\'b\\c.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public void execute(SelectStep step, DataStore ds,Set<Field> selectFields, Map<Field, Field> whereFields,
			ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate
			, String postPart, HashMap<String, Field> postPartValueSources)
					throws MaxPoolConnectionException, SPSQLException {

		StringBuilder strQuery = new StringBuilder("select ");
		// values bound to the ? of the where clause, in their order
		Vector<String> parameterValues = new Vector<String>();
		for(Field field : selectFields) {
			// Each column is followed by ", "; the last one is removed once all columns are in.
			strQuery.append(field.getName()).append(", ");
		}
		StringBuilder strWhere=null;
		if(whereFields!=null)
		{
			strWhere = new StringBuilder(" where ");
			int counter=0;
			for(Field field : whereFields.keySet()) {
				Field referringField = whereFields.get(field);
				// A where column is also selected when it refers to a different field that already
				// has slate values and is not a Strategy2.ParameterField, so each row carries the
				// value it matched on.
				if(referringField!=null && referringField!=field && !(referringField instanceof Strategy2.ParameterField)) {
					if(slate.containsKey(referringField)) {
						strQuery.append(field.getName()).append(", ");
					}
				}
				if(counter>0) strWhere.append(" and ");
				counter++;
				strWhere.append(field.getName());
				// The values come from the referring field's slate entry, not from the where
				// field's own.
				HashMap<String, CellTuple> whereValues = slate.get(whereFields.get(field));
				// A where field without values matches no row, as SelectStep.validate skips the store.
				if(whereValues==null || whereValues.size()==0) {
					return;
				}

				// Several values on a non-range field give one placeholder each, bound in the
				// map's key order: {a, b, c} yields "in (?, ?, ?)" with a, b, c.
				if(whereValues!=null && whereValues.size() > 1 && !whereFields.get(field).getType().equals("STRINGRANGE")) {
					strWhere.append(" in (");
					for(String string : whereValues.keySet()) {
						strWhere.append("?, ");
						parameterValues.add(string);
					}		
					strWhere.delete(strWhere.length()-2, strWhere.length());
					strWhere.append(")");
				}
				else {
					if(whereFields.get(field).getType().equals("STRINGRANGE")) {
						strWhere.append("  between ? and ?");
						// low end first; one value stands for both ends when they are equal
						parameterValues.addAll(whereValues.keySet());
						// A single value x is bound to both ends, x and x.
						if(whereValues.size() == 1) {
							parameterValues.addAll(whereValues.keySet());
						}
					}
					else if(whereFields.get(field).getType().equals("INTARRAY")
							||whereFields.get(field).getType().equals("STRINGARRAY"))
					{
						// Array-typed fields get one placeholder bound to the field's value.
						strWhere.append("  in ( ?)");
						parameterValues.addAll(whereValues.keySet());
					}
					else if(whereValues!=null) {
						// A single plain value is written straight into the text. Only a STRING
						// where field is quoted and escaped, so an INT value 5 gives "= 5".
						strWhere.append("  = ");
						if(field.getType().equals("STRING")) {
							strWhere.append("'").append(escapeSqlString(whereValues.keySet().iterator().next())).append("'");
						}
						else strWhere.append(whereValues.keySet().iterator().next());
					}
				}
			}
		}

		// Removes the ", " after the last selected column.
		strQuery.delete(strQuery.length()-2, strQuery.length());

		// The table name is the data store's name.
		strQuery.append(" from ").append(ds.getName());

		if(strWhere!=null)strQuery.append(strWhere);

		// implementing part after where 
		if(postPart != null) {
			String resultString = postPart;
			// Substitution works as in the hard-coded builder, except that an expression whose
			// field has no slate values is left in the text as it is.
			if(postPartValueSources != null) {
				for(String expr : postPartValueSources.keySet()) {
					Field f = postPartValueSources.get(expr);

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
							for(String string : values.keySet()) {
								high = string;
							}
							replacement.append("'").append(escapeSqlString(values.keySet().iterator().next())).append("' and '").append(escapeSqlString(high)).append("'");
						}
						else {	
							for(String string : values.keySet()) {
								replacement.append(quotes).append(quotes.isEmpty() ? string : escapeSqlString(string)).append(quotes).append(", ");
							}
							replacement.delete(replacement.length()-2, replacement.length());
						}
					}
					if(replacement.length() > 0) {
						resultString = resultString.replace(expr,replacement.toString());
					}
				}
			}
			strQuery.append(" ").append(resultString);
		}


		// post part implementation ends here
		String query = strQuery.toString();
		System.out.println(query);
		DatabaseConnection conn=null;
		SPResultSet res=null;
		DataDriver driver = ds.getDriver();
		conn = driver.getHandle();
		System.out.println("query ::" + query );
		try {
			MySqlQuery mqObj = new MySqlQuery();
			mqObj = (MySqlQuery) mqObj.setQuery(query);
			// Without placeholders the query runs as plain text. Otherwise every value is bound as
			// a string at 1-based positions matching the order of the ?s.
			if(parameterValues.isEmpty()) {
				res = conn.executeQuery(mqObj);
			}
			else {
				// The cast requires the store's driver to hand out MySQLDatabaseConnection
				// handles.
				PreparedStatement statement = ((MySQLDatabaseConnection) conn).getPreparedStatement(query);
				for(int i = 0; i < parameterValues.size(); i++) {
					statement.setString(i + 1, parameterValues.get(i));
				}
				// Wrapping in JDBCResultSet lets the loop below read prepared-statement rows
				// through the same SPResultSet type.
				res = new JDBCResultSet(statement.executeQuery());
			}
			while(res.next()) {
				step.fillResults(res,ds,selectFields,whereFields,resBucket,slate);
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
					driver.returnHandle(conn);
				}
			}
		}
	}
}
