/*
 * Driver for MySQL data stores, backed by a MysqlConnectionManager pool that lends and takes back
 * connections. addDataStores points each store back at this driver, so the query builders reach
 * the pool through ds.getDriver(). Methods with jsFunction_ and jsGet_ prefixes, plus the static
 * jsConstructor, expose the driver to Rhino JavaScript. Select and hard-coded query builders are
 * static and shared by all instances.
 */
package com.bribetro.serviceplatform.datadriver;

import com.bribetro.serviceplatform.connection.db.DatabaseConnection;
import com.bribetro.serviceplatform.connection.db.MySQLDatabaseConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.connectionmanager.db.MysqlConnectionManager;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.query.MySqlQuery;
import com.bribetro.serviceplatform.query.Query;
import com.bribetro.serviceplatform.resources.values.JdbcBlobValueReader;
import com.bribetro.serviceplatform.resources.values.JdbcDateValueReader;
import com.bribetro.serviceplatform.resources.values.JdbcIntValueReader;
import com.bribetro.serviceplatform.resources.values.JdbcStringValueReader;
import com.bribetro.serviceplatform.resources.values.ValueReader;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MysqlDriver extends DataDriver {

	private HashMap<String, DataStore> dataStores;
	private MysqlConnectionManager connManager;
	public static SelectQuery SELECT_QUERY = new SQLBasedSelectQueryBuilder();
	public static HardCodedQueryBuilder HARD_CODED_QUERY = new SQLBasedHardCodedQueryBuilder();

	/**
	 * Leaves connManager null, so getHandle, returnHandle and toString need the pooled constructor
	 * instead.
	 */
	public MysqlDriver() {
		
	}
	/************ Mapped with javascript constructor ****************/
	public MysqlDriver(int StartconnPoolSize, int connectionPoolSize, String host , String db , String user , String password, Map<Integer , String> preQueryMap) {
		// Initial and maximum pool sizes, connection details and preQueryMap go to the manager as
		// given.
		connManager = new MysqlConnectionManager(StartconnPoolSize, connectionPoolSize, host, db, user, password,preQueryMap);
	}

	// constructor ends here

	public void addDataStores(HashMap<String, DataStore> dataStores) {
		this.dataStores = dataStores;
		// Setting each store's driver here is what lets stores added this way run their queries
		// through this driver's pool.
		for (DataStore ds : this.dataStores.values()) {
			ds.setDriver(this);
		}
	}

	public DataStore getDataStore(String dataStoreName) {
		return dataStores.get(dataStoreName);
	}

	public HashMap<String, DataStore> getDataStores() {
		return dataStores;
	}

	public String toString() {
		String str = "Connection Manager:" + connManager.toString();
		str += "\nDataSources:\n\n";
		// dataStores is still null before addDataStores runs, and then only the connection manager
		// is printed.
		if (dataStores != null) {
			for (String dsName : dataStores.keySet()) {
				str += dsName + "\n" + dataStores.get(dsName).toString() + "\n";
			}
		}
		return str;
	}

	public static Scriptable jsConstructor(Context cx, Object[] args,
			Function ctorObj, boolean inNewExpr) {
		// Arguments are positional: start size, max size, host, db, user and password. JavaScript
		// numbers arrive as Number, so intValue converts them. preQueryMap is always null on this
		// path.
		return new MysqlDriver(((Number) args[0]).intValue(),
				((Number) args[1]).intValue(), (String) args[2],
				(String) args[3], (String) args[4], (String) args[5],
				null);
	}

	void executeQuery(Query query) throws MaxPoolConnectionException,
			SQLException {
		DatabaseConnection conn = null;
		SPResultSet res = null;
		try {
			conn = getHandle();
			res = conn.executeQuery(query);
			// Prints the column count and then the USERNAME column of each row; nothing is
			// returned to the caller.
			System.out.println(res.getNumberOfColumns());
			while (res.next())
				System.out.println(res.getString("USERNAME"));
		} catch (MaxPoolConnectionException m) {
			throw m;
		} catch (SQLException m) {
			throw m;
		} finally {
			// The nested finally hands back the handle even when closing the result throws.
			try {
				if (res != null) {
					res.close();
				}
			} finally {
				if (conn != null)
					returnHandle(conn);
			}
		}

	}

	public void jsFunction_executeQuery(String query)
			throws MaxPoolConnectionException, SQLException {
		executeQuery(new MySqlQuery().setQuery(query));
	}

	public void jsFunction_toString() {
		System.out.println(this.toString());

	}

	public MySQLDatabaseConnection jsGet_getHandle()
			throws MaxPoolConnectionException {
		// Cast to MySQLDatabaseConnection, the type returnHandle also casts to.
		return (MySQLDatabaseConnection) getHandle();

	}

	/************************************************************/

	@Override
	public DatabaseConnection getHandle() throws MaxPoolConnectionException {
		return connManager.getHandle();
	}

	@Override
	public void returnHandle(DatabaseConnection conn) {
		// A handle that is not a MySQLDatabaseConnection fails here with ClassCastException.
		connManager.returnHandle((MySQLDatabaseConnection) conn);
	}

	@Override
	public ValueReader createValueReader(String type) {
		// Same names as the memcache driver, plus "DATE"; any other type yields null.
		if (type.equals("STRING")) {
			return new JdbcStringValueReader();
		} else if (type.equals("INT")) {
			return new JdbcIntValueReader();
		} else if (type.equals("BLOB")) {
			return new JdbcBlobValueReader();
		} else if (type.equals("DATE")) {
			return new JdbcDateValueReader();
		}
		return null;
	}

	@Override
	public SelectQuery getSelectQuery() {
		return SELECT_QUERY;
	}

	@Override
	public HardCodedQueryBuilder getHCQuery() {
		return HARD_CODED_QUERY;
	}

	public String getClassName() {
		return "MysqlDriver";
	}

}
