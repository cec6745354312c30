/*
 * Sets up the memcached client's socket pool from a comma-separated server list and weight list,
 * then hands every caller one shared MemCacheDataConnection. Data stores are attached with
 * addDataStores. setConfigManager must run after that: it points each store at this driver and
 * maps each store field to the configuration manager's field of the same name, which
 * getActualField reads later. Selects go through the static MemCacheSelectQueryBuilder, and no
 * hard-coded query builder is offered.
 */
package com.bribetro.serviceplatform.datadriver;

import com.whalin.MemCached.SockIOPool;
import com.bribetro.serviceplatform.connection.db.DatabaseConnection;
import com.bribetro.serviceplatform.connection.db.MemCacheDataConnection;
import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.resources.ConfigDependent;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;
import com.bribetro.serviceplatform.resources.values.JdbcBlobValueReader;
import com.bribetro.serviceplatform.resources.values.JdbcIntValueReader;
import com.bribetro.serviceplatform.resources.values.JdbcStringValueReader;
import com.bribetro.serviceplatform.resources.values.ValueReader;
import com.bribetro.serviceplatform.util.DnsResolver;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbill.DNS.TextParseException;

public class MemCacheDataDriver extends DataDriver implements ConfigDependent {

	/**
	 * Static, so every instance shares it; getSelectQuery returns it.
	 */
	public static SelectQuery SELECT_QUERY = new MemCacheSelectQueryBuilder();

	private String contract;
	private ServerConfigurationManager serverConfigurationManager;
	private HashMap<String, DataStore> dataStores;
	private MemCacheDataConnection conn;
	/**
	 * Key is a data store's own Field object; value is the field the configuration manager holds
	 * under the same name, or null if it has none. Filled only by setConfigManager.
	 */
	HashMap<Field, Field> actualFields;

	public MemCacheDataDriver(String contract,int StartconnPoolSize, int connectionPoolSize, String host, String weights) throws SQLException {
		String[] servers = host.split(",");
		String[] weightsArr = weights.split(",");
		Integer[] arrWeights = new Integer[weightsArr.length];
		Pattern colonP = Pattern.compile(":\\d+");
		Pattern dotP = Pattern.compile("\\.");
		for (int i = 0; i < servers.length; i++) {
			String server = servers[i];
			Matcher colonMatcher = colonP.matcher(server);
			Matcher dotMatcher = dotP.matcher(server);
			// A host with a dot and no ":port" part is resolved through DnsResolver into
			// "host:port" form, while an entry that already carries a port is kept as written.
			// Resolution failures are rethrown as SQLException.
			if (!colonMatcher.find() && dotMatcher.find()) {
				try {
					DnsResolver.NetAddress net = DnsResolver.resolveDns(server);
					server = net.host+":"+net.port;
				} catch (UnknownHostException e) {
					throw new SQLException(e);
				} catch (TextParseException e) {
					throw new SQLException(e);
				}
				servers[i] = server;
			}
		}
		// The weight count follows the weights string, not the server list. A weight that is not
		// an integer becomes 1, so "3,x" gives {3, 1}.
		for (int i = 0; i < weightsArr.length; i++) {
			try {
				int w = Integer.parseInt(weightsArr[i]);
				arrWeights[i] = w;
			} catch (NumberFormatException e) {
				arrWeights[i] = 1;
			}
		}
		// getInstance without a name gives the client library's default pool, so the settings
		// below apply to that pool rather than to one owned by this object.
		SockIOPool pool = SockIOPool.getInstance();
		pool.setServers(servers);
		pool.setWeights(arrWeights);
		pool.setInitConn(StartconnPoolSize);
		pool.setMinConn(StartconnPoolSize);
		pool.setMaxConn(connectionPoolSize);
		// Max idle is 1000*60*60*6 ms, six hours. The socket read timeout is 200 ms.
		pool.setMaxIdle(1000*60*60*6);
		pool.setMaintSleep(30);
		pool.setNagle(false);
		pool.setSocketTO(200);
		pool.setSocketConnectTO(0);
		// initialize comes after all the setters so the pool starts with these settings.
		pool.initialize();
		this.contract = contract;
		// The single connection object that getHandle returns to every caller.
		conn = new MemCacheDataConnection(this);
		actualFields = new HashMap<Field, Field>();
	}

	// constructor ends here

	public void addDataStores(HashMap<String, DataStore> dataStores) {
			this.dataStores = dataStores;
	}

	public DataStore getDataStore(String dataStoreName) {
		return dataStores.get(dataStoreName);
	}

	public HashMap<String, DataStore> getDataStores() {
		return dataStores;
	}

	@Override
	public DatabaseConnection getHandle() throws MaxPoolConnectionException {
		// Each call returns the same object and returnHandle does nothing, so this driver never
		// raises MaxPoolConnectionException itself.
		return conn;
	}

	@Override
	public void returnHandle(DatabaseConnection conn) {
		// the single shared connection is kept; nothing to return
	}

	@Override
	public ValueReader createValueReader(String type) {
		// Matching is exact and case-sensitive, and any other type name, such as "DATE", yields
		// null.
		if(type.equals("STRING")) {
			return new JdbcStringValueReader();
		}
		else if(type.equals("INT")) {
			return new JdbcIntValueReader();
		}
		else if(type.equals("BLOB")) {
			return new JdbcBlobValueReader();
		}
		return null;
	}

	@Override
	public SelectQuery getSelectQuery() {
		return SELECT_QUERY;
	}

	@Override
	public Field getActualField(Field f) {
		// Returns null for a field that setConfigManager never recorded.
		if (actualFields.containsKey(f)) {
			return actualFields.get(f);
		}
		else return null;
	}

	@Override
	public void setConfigManager(ServerConfigurationManager serverConfigurationManager) {
		this.serverConfigurationManager = serverConfigurationManager;
		// dataStores is used directly here, so addDataStores has to run first. A field name the
		// configuration manager doesn't know is stored with a null value.
		for (DataStore ds : dataStores.values()) {
			ds.setDriver(this);
			HashMap<String, Field> fields = ds.getFields();
			for (String fname : fields.keySet()) {
				Field f = serverConfigurationManager.getField(fname);
				actualFields.put(fields.get(fname), f);
			}
		}
	}

	public String getContract() {
		return contract;
	}

	public ServerConfigurationManager getServerConfigurationManager() {
		return serverConfigurationManager;
	}

	@Override
	public void useConfigManager() {
	}

	public String getClassName() {
		return "MemCacheDataDriver";
	}

	@Override
	public HardCodedQueryBuilder getHCQuery() {
		return null;
	}

}
