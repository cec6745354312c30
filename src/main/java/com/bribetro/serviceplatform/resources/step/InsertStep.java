/*
 * Inserts one row into each DataStore in insertValues, following the LinkedHashMap's insertion
 * order. For each store, every target column maps to a source field; the value comes from the
 * slate entry of that source field and is bound as a string parameter of an INSERT run through a
 * handle borrowed from the store's driver. Each handle is returned in a finally block.
 */
package com.bribetro.serviceplatform.resources.step;

import com.bribetro.serviceplatform.connection.db.DatabaseConnection;
import com.bribetro.serviceplatform.connection.db.MySQLDatabaseConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.DataDriver;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.Strategy2;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

public class InsertStep extends Step{
    private LinkedHashMap<DataStore,HashMap<Field,Field>> insertValues;
    
    public InsertStep(LinkedHashMap<DataStore,HashMap<Field,Field>> insertValues,Strategy2 strategy){
        super(strategy);
        this.insertValues = insertValues;
    }
    
    @Override
    public void excecute(ResultBucket resBucket,HashMap<Field, HashMap<String, CellTuple>> slate) throws MaxPoolConnectionException, SPSQLException{
        for(DataStore ds:insertValues.keySet()){
            StringBuilder query = new StringBuilder();
            StringBuilder values = new StringBuilder();
            // the values, bound to the ? of the VALUES list in their order
            Vector<String> parameterValues = new Vector<String>();
            query.append("INSERT INTO ").append(ds.getName() + " ( ");
            values.append(" VALUES ( ");
            HashMap<Field,Field> fields = insertValues.get(ds);
            for(Field field:fields.keySet()){
               query.append(field.getName()).append(", ");
               HashMap<String, CellTuple> value = slate.get(fields.get(field));
               // Takes the first value string in the source field's slate map; if the map holds
               // several, only the first from its iterator is used, and an empty map throws
               // NoSuchElementException.
               String strValue = value.keySet().iterator().next();
               values.append("?, ");
               parameterValues.add(strValue);
            }
            // Drops the trailing ", " and closes the list; with columns a and b the result is
            // "INSERT INTO t ( a, b ) VALUES ( ?, ? )".
            query.delete(query.length() - 2, query.length()).append(" )");
            values.delete(values.length() - 2, values.length()).append(" )");
            query.append(values);
            query.toString();
            DataDriver driver = ds.getDriver();
            DatabaseConnection conn = null;
            try {
                conn = driver.getHandle();
                // The driver's handle must be a MySQLDatabaseConnection for this cast to succeed.
                PreparedStatement statement = ((MySQLDatabaseConnection) conn).getPreparedStatement(query.toString());
                for(int i = 0; i < parameterValues.size(); i++) {
                    // Parameters are 1-based and bound in the same order as the columns were
                    // appended.
                    statement.setString(i + 1, parameterValues.get(i));
                }
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new SPSQLException(e);
            } finally {
                // conn stays null when getHandle throws, so only a handle that was actually
                // obtained is returned.
                if(conn != null) {
                    driver.returnHandle(conn);
                }
            }
            
        }
        
    }
}
