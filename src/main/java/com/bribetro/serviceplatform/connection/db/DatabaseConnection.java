/*
 * Defines the operations each store connection offers: run a Query into an SPResultSet, run an
 * update from a string, and close. Extending ScriptableObject lets Rhino scripts use connections
 * as objects.
 */
package com.bribetro.serviceplatform.connection.db;

import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.query.Query;

import java.sql.SQLException;

import org.mozilla.javascript.ScriptableObject;

public abstract class DatabaseConnection extends ScriptableObject {
    public abstract SPResultSet executeQuery(Query query) throws SQLException;

    public abstract SPResultSet executeUpdate(String query) throws SQLException;

    public abstract void close();
}
