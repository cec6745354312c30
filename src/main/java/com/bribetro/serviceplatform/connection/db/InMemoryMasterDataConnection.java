/*
 * Answers key lookups against in-memory master data held by the driver. The query string names a
 * data store, the fields to return and the keys to look up, and each key found in that store
 * becomes one row. Updates, connect, reconnect and close do nothing, so the driver reference is
 * the only state.
 */
package com.bribetro.serviceplatform.connection.db;

import com.bribetro.serviceplatform.datadriver.InMemoryMasterDataDriver;
import com.bribetro.serviceplatform.datadriver.resultset.InMemoryMasterDataResultSet;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.query.InMemoryQuery;
import com.bribetro.serviceplatform.query.Query;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

public class InMemoryMasterDataConnection extends DatabaseConnection {
    private InMemoryMasterDataDriver driver = null;

    public InMemoryMasterDataConnection(InMemoryMasterDataDriver driver) throws SQLException {
        this.driver = driver;
    }

    public void reconnect() throws SQLException {

    }

    private void connect() throws SQLException {

    }

    public SPResultSet executeQuery(Query obj) throws SQLException {
        InMemoryQuery imObj = (InMemoryQuery) obj.getQuery();
        // query format: dataStore|X|selectFields|X|whereValues, lists separated by |Z|
        String[] arr = imObj.query.split("\\|X\\|");

        // String split drops trailing empty parts, so "users|X|name|X|" yields two parts and gives
        // an empty result set, not an error.
        if(arr.length < 3) {
            return new InMemoryMasterDataResultSet(new Vector<HashMap<String, String>>());
        }

        String dsName = arr[0];
        String selectFields = arr[1];
        String whereValues = arr[2];

        String[] arrWhereValues = whereValues.split("\\|Z\\|");
        String[] arrSelect = selectFields.split("\\|Z\\|");
        HashMap<String, HashMap<String, String>> data = driver.data.get(dsName);

        Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();

        // Keys missing from the store are skipped, so the result holds at most one row per where
        // value, in where order.
        for(int i=0; i < arrWhereValues.length; i++) {
            HashMap<String, String> value = data.get(arrWhereValues[i]);
            if(value != null) {
                HashMap<String, String> row = new HashMap<String, String>();
                for(int j=0; j < arrSelect.length; j++) {
                    // A select field that is a key column of the store takes the looked-up key
                    // itself; other fields come from the stored map, e.g. select id|Z|name with
                    // key 42 gives {id=42, name=stored name}.
                    if(driver.getDataStore(dsName).getKeys().containsKey(arrSelect[j])) {
                        row.put(arrSelect[j], arrWhereValues[i]);
                    } else {
                        row.put(arrSelect[j], value.get(arrSelect[j]));
                    }
                }
                rows.add(row);
            }
        }


        return new InMemoryMasterDataResultSet(rows);
    }

    public SPResultSet executeUpdate(String sql) throws SQLException {
        return null;
    }

    protected void finalize() {
        close();
    }

    public void close() {

    }

    public String getClassName() {
        return "InMemoryMasterDataConnection";
    }
}
