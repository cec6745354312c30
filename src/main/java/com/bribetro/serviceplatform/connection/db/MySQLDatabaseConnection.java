/*
 * Wraps one JDBC connection to a MySQL database, opened from host, database, user and password
 * with autoReconnect and multi-statement queries enabled, and runs a configured list of setup
 * statements after every connect. Plain queries and updates share one Statement. When one fails
 * with SQL state S1000 or 08S01 and error code 0, the connection is rebuilt and the SQL run once
 * more. Prepared statements come two ways: a cache of raw PreparedStatements keyed by SQL text and
 * emptied on each connect, and the MySQLPreparedStatement wrapper. The wrapper remembers bound int
 * and string values so it can re-prepare and bind them again after a lost connection.
 */
package com.bribetro.serviceplatform.connection.db;

import com.bribetro.serviceplatform.connectionmanager.db.MysqlConnectionManager;
import com.bribetro.serviceplatform.datadriver.resultset.JDBCResultSet;
import com.bribetro.serviceplatform.datadriver.resultset.SPResultSet;
import com.bribetro.serviceplatform.query.MySqlQuery;
import com.bribetro.serviceplatform.query.Query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*
 * @startUML
 * MySQLDatabaseConnection "1" *-- "mconmgr" ConnectionManager 
 * @endUML
 */
public class MySQLDatabaseConnection extends DatabaseConnection {
	Connection con;
	MysqlConnectionManager mconmgr;
	Statement stmt;
	/**
	 * Keyed by exact SQL text; connect clears it, so statements from an earlier connection are not
	 * handed out again.
	 */
	Map<String, PreparedStatement> preparedStatementsMap;
	PreparedStatement pstmt;
	String host;
	String db;
	String user;
	String passwd;
	/**
	 * Setup statements, run in the map's iteration order after each successful connect.
	 */
	private Map<Integer, String> preQueryMap;
	private int errorid;
	/**
	 * Set to -1 at the start of each update; only the retry path of executeUpdate stores a
	 * generated key here.
	 */
	private int insertid;
	/**
	 * Consecutive transient connect failures; reset to 0 on success, and reaching MAX_FAILS (4)
	 * throws the last error.
	 */
	private int numDBTries = 0;
	private static int MAX_FAILS = 4;
	private static Logger errorLogger = Logger.getLogger("ErrorLogger");

	/**
	 * Records each bound value by position, so a re-prepared statement can be given the same
	 * values.
	 */
	public class MySQLPreparedStatement {
		private PreparedStatement pstmt;
		private String qstr;
		MySQLDatabaseConnection dbconn;
		Map<Integer, Integer> intParams;
		Map<Integer, String> strParams;

		private MySQLPreparedStatement(String qstr, MySQLDatabaseConnection dbconn) throws SQLException {
			this.dbconn = dbconn;
			this.qstr = qstr;
			this.intParams = new HashMap<Integer, Integer>();
			this.strParams = new HashMap<Integer, String>();
			prepare();
		}

		private MySQLPreparedStatement() {
		}

		/**
		 * Only S1000 and 08S01 lead to a reconnect; other errors reach the caller. The new
		 * statement starts unbound, so the recorded values are set on it again.
		 */
		private void prepare() throws SQLException {
			try {
				this.pstmt = dbconn.con.prepareStatement(qstr);
			} catch (SQLException e) {
				if (!e.getSQLState().equals("S1000") && !e.getSQLState().equals("08S01")) {
					throw e;
				}
				dbconn.reconnect();
				pstmt = con.prepareStatement(qstr);
				for (Map.Entry<Integer, Integer> entry : this.intParams.entrySet()) {
					pstmt.setInt(entry.getKey(), entry.getValue());
				}
				for (Map.Entry<Integer, String> entry : this.strParams.entrySet()) {
					pstmt.setString(entry.getKey(), entry.getValue());
				}
			}
		}

		/**
		 * The value is recorded only after the driver accepts it. On 08003, S1000 or 08S01 the
		 * statement is re-prepared, which rebinds earlier values, and this value is set again.
		 */
		public void setInt(int pos, Integer val) throws SQLException {
			try {
				pstmt.setInt(pos, val);
				this.intParams.put(pos, val);
			} catch (SQLException e) {
				if (!e.getSQLState().equals("08003") && !e.getSQLState().equals("S1000")
						&& !e.getSQLState().equals("08S01")) {
					throw e;
				}
				prepare();
				pstmt.setInt(pos, val);
				this.intParams.put(pos, val);
			}
		}

		public void setString(int pos, String val) throws SQLException {
			try {
				pstmt.setString(pos, val);
				this.strParams.put(pos, val);
			} catch (SQLException e) {
				if (!e.getSQLState().equals("08003") && !e.getSQLState().equals("S1000")
						&& !e.getSQLState().equals("08S01")) {
					throw e;
				}
				prepare();
				pstmt.setString(pos, val);
				this.strParams.put(pos, val);
			}
		}

		/**
		 * On a recoverable state the statement is re-prepared, all recorded values are bound, and
		 * the query is retried once. Non-SQL exceptions from the first attempt are wrapped in
		 * SQLException; errors from the retry propagate as thrown.
		 */
		public SPResultSet executeQuery() throws SQLException {
			try {
				ResultSet res = pstmt.executeQuery();
				if (res == null) {
					return null;
				}
				return new JDBCResultSet(res);
			} catch (SQLException e) {
				if (!e.getSQLState().equals("08003") && !e.getSQLState().equals("S1000")
						&& !e.getSQLState().equals("08S01")) {
					System.out.println("SQL State: " + e.getSQLState());
					throw e;
				}
				prepare();
				for (int pos : this.strParams.keySet()) {
					pstmt.setString(pos, this.strParams.get(pos));
				}
				for (int pos : this.intParams.keySet()) {
					pstmt.setInt(pos, this.intParams.get(pos));
				}
				ResultSet res = pstmt.executeQuery();
				if (res == null) {
					return null;
				}
				return new JDBCResultSet(res);
			} catch (Exception e) {
				throw new SQLException(e);
			}
		}

		/**
		 * Same single retry as executeQuery, but other exceptions are not wrapped.
		 */
		public int executeUpdate() throws SQLException {
			try {
				return pstmt.executeUpdate();
			} catch (SQLException e) {
				if (!e.getSQLState().equals("08003") && !e.getSQLState().equals("S1000")
						&& !e.getSQLState().equals("08S01")) {
					throw e;
				}
				prepare();
				for (int pos : this.strParams.keySet()) {
					pstmt.setString(pos, this.strParams.get(pos));
				}
				for (int pos : this.intParams.keySet()) {
					pstmt.setInt(pos, this.intParams.get(pos));
				}
				return pstmt.executeUpdate();
			}
		}

		/**
		 * Also clears the recorded values, so a later re-prepare does not bind stale parameters.
		 */
		public void clearParameters() throws SQLException {
			pstmt.clearParameters();
			this.intParams.clear();
			this.strParams.clear();
		}

		@Override
		public String toString() {
			return "[" + this.intParams + "], [" + this.strParams + "]";
		}
	}

	/**
	 * Leaves con, stmt and the statement cache null; only the five-argument constructor connects.
	 */
	public MySQLDatabaseConnection() throws SQLException {
		errorid = 0;
	}

	/**
	 * Creates the statement on first use of this text and returns the cached one afterwards, with
	 * parameters and warnings cleared. Every caller using the same text shares that one object.
	 */
	public PreparedStatement getPreparedStatement(String stmtString) throws SQLException {
		PreparedStatement pstmt;
		if (preparedStatementsMap.containsKey(stmtString)) {
			pstmt = preparedStatementsMap.get(stmtString);
		} else {
			pstmt = con.prepareStatement(stmtString);
			preparedStatementsMap.put(stmtString, pstmt);
		}
		pstmt.clearParameters();
		pstmt.clearWarnings();
		return pstmt;
	}

	/**
	 * Connects at once, so a failed connect surfaces from the constructor.
	 */
	public MySQLDatabaseConnection(String host, String db, String user, String pwd, Map<Integer, String> preQueryMap)
			throws SQLException {
		this.host = host;
		this.db = db;
		this.user = user;
		this.passwd = pwd;
		this.preQueryMap = preQueryMap;
		errorid = 0;
		connect();
	}

	/**
	 * Manual check that runs one prepared statement three times, the last after a ten-second
	 * pause, and prints the returned id each time.
	 */
	public static void main(String[] args) throws SQLException {
		String host = "localhost";
		String db = "serviceplatform";
		String user = "root";
		String pwd = "<password>";
		Map<Integer, String> preQueryMap = null;
		try {

			System.out.println("hhhhhhhhhhhhhhhiiiiiiiiiiii");

			MySQLDatabaseConnection connection = new MySQLDatabaseConnection(host, db, user, pwd, preQueryMap);
			PreparedStatement ps = connection.getPreparedStatement("select ? as id");
			ps.setInt(1, 1);
			ps.execute();
			ResultSet rs = ps.getResultSet();
			rs.first();
			System.out.println("id=" + rs.getString("id"));
			ps.clearParameters();

			ps.setInt(1, 2);
			ps.execute();
			rs = ps.getResultSet();
			rs.first();
			System.out.println("id=" + rs.getString("id"));
			ps.clearParameters();

			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			ps.setInt(1, 30);
			ps.execute();
			rs = ps.getResultSet();
			rs.first();
			System.out.println("id=" + rs.getString("id"));

		} catch (SQLException e) {
			e.printStackTrace();
			return;
		} finally {

			System.out.println("hhhhhhhhhhhhhhhhhhhhhhhhhh");
		}
	}

	/**
	 * close logs and swallows its own errors, so connect still runs afterwards.
	 */
	public void reconnect() throws SQLException {
		close();
		connect();
	}

	private void connect() throws SQLException {
		if (this.preparedStatementsMap == null) {
			this.preparedStatementsMap = new HashMap<String, PreparedStatement>();
		}
		// Drops statements tied to the previous connection.
		this.preparedStatementsMap.clear();
		try {
			Class.forName("com.mysql.jdbc.Driver");
			this.con = DriverManager.getConnection("jdbc:mysql://" + host + "/" + db + "?" + "user=" + user
					+ "&password=" + passwd
					// In case of a disconnect - the driver automatically reconnects
					+ "&autoReconnect=true"
					+ "&zeroDateTimeBehavior=round"
					+ "&allowMultiQueries=true");
			// One Statement per connection, shared by executeQuery, executeUpdate, hasMoreResults
			// and getNextResultSet.
			this.stmt = con.createStatement();
			numDBTries = 0;
			if (preQueryMap != null && preQueryMap.size() != 0) {
				Set<Integer> keys = preQueryMap.keySet();
				String query = null;
				for (int key : keys) {
					query = preQueryMap.get(key);
					System.out.println("PRE_Q" + query);
					// A failing setup statement lands in the catch below, just as a failed
					// connection does.
					this.executeUpdate(query);
				}
			}

		} catch (SQLException sqx) {
			// Transient states with error code 0 are retried by calling connect again after a
			// five-second sleep. For example, the fourth consecutive failure makes numDBTries 4
			// and is thrown instead.
			if ((sqx.getSQLState().equals("S1000") || sqx.getSQLState().equals("08S01")) && sqx.getErrorCode() == 0) {
				errorLogger.log(Level.WARN, sqx);
				numDBTries++;

				if (numDBTries >= MAX_FAILS) {
					throw sqx;
				}

				try {
					Thread.sleep(5000);
				} catch (Exception ex) {
					errorLogger.log(Level.ERROR, ex);
				}

				connect();
			} else {
				// Other SQL errors are logged and rethrown, so the caller learns that no
				// connection was made.
				errorLogger.log(Level.ERROR, sqx);
				sqx.printStackTrace();
				throw sqx;
			}
		} catch (Exception ex) {
			// Anything else, such as a missing driver class, is wrapped in SQLException.
			ex.printStackTrace();
			throw new SQLException(ex);
		}

	}

	public boolean hasMoreResults() throws SQLException {
		// getMoreResults moves the shared statement to its next result. The answer is true while
		// another result set or an update count (not -1) remains.
		return (stmt.getMoreResults() || stmt.getUpdateCount() != -1) ? true : false;
	}

	/**
	 * Reads the current result of the shared statement, so call it after executeQuery and before
	 * hasMoreResults moves on; an update count gives null.
	 */
	public SPResultSet getNextResultSet() throws SQLException {
		ResultSet res = null;

		if ((res = stmt.getResultSet()) != null) {
			return new JDBCResultSet(res);
		}

		return null;
	}

	public SPResultSet executeQuery(Query qObj) throws SQLException {
		MySqlQuery mqObj = (MySqlQuery) qObj.getQuery();
		if (con.isClosed()) {
			connect();
		}

		ResultSet rs = null;

		try {
			// With multi-statement queries, later results stay on the statement for hasMoreResults
			// and getNextResultSet. When the first result is an update count, getResultSet gives
			// null.
			boolean hasMoreResultSets = stmt.execute(mqObj.sql);
			if (hasMoreResultSets || stmt.getUpdateCount() != -1) {
				rs = stmt.getResultSet();
			}
		} catch (SQLException sqex) {
			if ((sqex.getSQLState().equals("S1000") || sqex.getSQLState().equals("08S01")) && sqex.getErrorCode() == 0) {
				// After reconnecting the SQL runs once through executeQuery; if that also fails,
				// the original error is thrown.
				reconnect();

				try {
					rs = stmt.executeQuery(mqObj.sql);
				} catch (Exception ex) {
					throw sqex;
				}
			} else {
				throw sqex;
			}
		} catch (Exception ee) {
			throw new SQLException(ee);
		}
		if (rs == null) {
			return null;
		}

		return new JDBCResultSet(rs);
	}

	public SPResultSet executeUpdate(String sql) throws SQLException {
		insertid = -1;
		HashMap<String, String> System_Variables = new HashMap<String, String>();
		if (con.isClosed()) {
			connect();
		}
		int retval = 1;
		ResultSet res = null;

		try {
			// Generated keys are requested so the returned result set carries any auto-increment
			// ids.
			stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			res = stmt.getGeneratedKeys();
			retval = 0;
		} catch (SQLException sqex) {
			if ((sqex.getSQLState().equals("S1000") || sqex.getSQLState().equals("08S01")) && sqex.getErrorCode() == 0) {
				errorLogger.log(Level.WARN, sqex);
				reconnect();

				try {
					stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
					res = stmt.getGeneratedKeys();
					while (res.next()) {
						insertid = res.getInt(1);
					}
					// Fetched again, so the caller reads the keys from the start as on the first try.
					res = stmt.getGeneratedKeys();
					retval = 0;
				} catch (Exception ex) {
					// The original failure, not the retry's, is logged and thrown.
					errorLogger.log(Level.ERROR, sqex);
					throw sqex;
				}
			} else {
				errorLogger.log(Level.ERROR, sqex);
				throw sqex;
			}
		} catch (Exception ex) {
			errorLogger.log(Level.ERROR, ex);
			throw new SQLException(ex);
		}
		// Null only when no generated-key set was produced; otherwise the keys are wrapped with an
		// empty variable map.
		SPResultSet spRes = null;
		if (res != null) {
			spRes = new JDBCResultSet(res, System_Variables);
		}

		return spRes;
	}

	protected void finalize() {
		close();
	}

	/**
	 * Failures are logged and printed, not thrown.
	 */
	public void close() {
		try {
			stmt.close();
			con.close();
		} catch (Exception ex) {
			errorLogger.log(Level.ERROR, ex);
			ex.printStackTrace();
		}
	}

	/**
	 * The wrapper prepares at once against the current connection, so preparation errors surface
	 * here.
	 */
	public MySQLPreparedStatement prepareStatement(String queryString) throws SQLException {
		return new MySQLPreparedStatement(queryString, this);
	}

	public String getClassName() {
		return "MySQLDatabaseConnection";
	}
}
