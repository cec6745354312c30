/*
 * Holds the server's settings as given to the constructor and resolves the names inside them into
 * live objects. The constructor links every foreign key's dotted reference to a Field. It then
 * lets config-dependent drivers and contracts set themselves up against this instance in a fixed
 * order. Dotted names of the form driver.datastore.field are looked up through getField and
 * getDataStore, and buildStrategy walks foreign keys breadth-first to plan which fields come from
 * which data store. isAuthorized matches a client's address against host patterns, and a
 * synchronized counter caps how many requests run at once.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataDriver;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.datadriver.ForeignKey;
import com.bribetro.serviceplatform.query.Query;
import com.bribetro.serviceplatform.request.RequestFactory;
import com.bribetro.serviceplatform.server.Server;
import com.bribetro.serviceplatform.server.connection.ServerConnectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*
 * ConfigManager class has configuration for the Server
 * e.g. Listening Port, drivers etc 
 */

public class ServerConfigurationManager {

	private HashMap<String, DataDriver> drivers;
	/**
	 * Cache from reference string to the Field it resolved to. A reference whose data store was
	 * missing is cached as null, so later keys with that string get null too.
	 */
	private HashMap<String, Field> strForeignKeysReferences = new HashMap<String, Field>();
	private HashSet<ForeignKey> fKeys;
	private HashMap<String, Strategy2> contracts;
	private int serverId;
	private final int serverPort;
	private ServerConnectionManager serverConnectionManager;
	private Server searchServer;
	private StringBuilder allowedHosts;
	/**
	 * Request type to the server group names allowed for it; each named group must also be a key
	 * of serverGroupMap.
	 */
	private Map<RequestFactory.RequestType, Set<String>> authorizationMap;
	private Map<String, Set<String>> serverGroupMap;
	private HashMap<Field, String> aliases;

	/**
	 * Cap on requests admitted at once by checkIncrementConcurrancy; zero refuses every request.
	 */
	private int maxConcurrancy = 0;
	private int currConcurrancy = 0;
	/**
	 * Counts only admitted requests and is never decremented.
	 */
	private int totalSearchRequests = 0;
	private HashMap<String, ResultValueRowSource> rowLevelSource = new HashMap<String, ResultValueRowSource>();

	private static Logger statusLogger = Logger.getLogger("StatusLogger");
	private static Logger errorLogger = Logger.getLogger("ErrorLogger");

	public ServerConfigurationManager(HashMap<String, DataDriver> drivers, HashSet<ForeignKey> fKeys,
			HashMap<String, Strategy2> contracts, ServerConnectionManager serverConnectionManager, int portNumber,
			StringBuilder allowedHosts, Map<RequestFactory.RequestType, Set<String>> authorizationMap,
			Map<String, Set<String>> serverGroupMap, int maxConcurrancy,
			HashSet<ConfigDependent> serverConfigDependentDrivers, HashMap<Field, String> aliases,
			HashMap<String, ResultValueRowSource> rowLevelSource) throws Throwable {

		this.fKeys = fKeys;
		this.drivers = drivers;
		this.serverConnectionManager = serverConnectionManager;
		this.serverPort = portNumber;
		this.allowedHosts = allowedHosts;
		this.authorizationMap = authorizationMap;
		this.serverGroupMap = serverGroupMap;

		this.maxConcurrancy = maxConcurrancy;
		this.aliases = aliases;
		this.rowLevelSource = rowLevelSource;

		// Create forien key references according names
		for (ForeignKey fKey : fKeys) {
			// The reference is split at most twice, so "d.s.a.b" gives driver "d", store "s" and
			// field "a.b". Fewer than three segments fails with ArrayIndexOutOfBoundsException,
			// and the driver named must be present in drivers.
			String ref = fKey.getStrReference();
			// Optimize - Check if we have already created field for a reference
			// string
			if (strForeignKeysReferences.containsKey(ref)) {
				fKey.setRefrence(strForeignKeysReferences.get(ref));
				continue;
			}

			Field refField = null;
			String refArray[] = ref.split("\\.", 3);
			String driverName = refArray[0];
			String dataStoreName = refArray[1];
			String fieldName = refArray[2];
			DataDriver driver = this.drivers.get(driverName);
			DataStore ds = driver.getDataStore(dataStoreName);
			if (ds != null)
				refField = ds.getField(fieldName);
			fKey.setRefrence(refField);
			strForeignKeysReferences.put(ref, refField);
		}

		this.contracts = contracts;

		// Drivers get this instance before contracts build their steps, and useConfigManager runs
		// only after every contract has run buildSteps.
		for (ConfigDependent driver : serverConfigDependentDrivers) {
			driver.setConfigManager(this);
		}

		for (String name : this.contracts.keySet()) {
			Strategy2 strategy = this.contracts.get(name);
			statusLogger.log(Level.INFO, "Loading Contract: " + name);
			// buildSteps resolves the contract's data store and field names through this instance,
			// so drivers must already be in place.
			strategy.buildSteps(this);
		}

		for (ConfigDependent driver : serverConfigDependentDrivers) {
			driver.useConfigManager();
		}

	}

	@Override
	public String toString() {
		// Concatenates each driver's own string form with no separator between drivers.
		String str = "Config Manager's ToString:\n";
		for (String dName : drivers.keySet())
			str += drivers.get(dName);

		return str;
	}

	public DataDriver getDriver(String dName) {
		return drivers.get(dName);
	}

	/**
	 * Plans a query. The query's field is mapped to itself under its data store, then getBFSPath
	 * adds, for each selected field, the path fields to select and the foreign-key links to bind.
	 * Both maps are LinkedHashMaps, so the query's data store stays first in where.
	 */
	public Strategy buildStrategy(HashSet<Field> selectFields, Query query) {

		System.out.println("======================\nCLIENT SELECT::");
		for (Field field : selectFields)
			System.out.println("select:" + field);
		// Workflow=<DS, Mapping>
		LinkedHashMap<DataStore, HashMap<Field, Field>> where = new LinkedHashMap<DataStore, HashMap<Field, Field>>();

		// THIS IS OUR WHERE SINGLE FIELD CASE ... #BE AWARE WITH THIS
		// FIELD IN QUERY IS ALWAYS PARTIAL FIELD THAT IS DS.Field =>
		// Although instead of partial field we need to deal with full
		// Field
		Field targetF = query.getField();
		System.out.println("======================\nCLIENT WHERE::\n" + targetF);
		HashMap<Field, Field> wFields = new HashMap<Field, Field>();
		// Identity mapping: the query field is bound from its own value rather than from another
		// data store.
		wFields.put(targetF, targetF); // identity
		where.put(targetF.getDataStore(), wFields);

		HashMap<Field, Field> fKeyMap = new HashMap<Field, Field>();

		// Source Fields for the result items, per data store
		LinkedHashMap<DataStore, HashSet<Field>> queryRes = new LinkedHashMap<DataStore, HashSet<Field>>();

		DataStore targetDS = targetF.getDataStore();
		for (Field field : selectFields) {

			DataStore startDs = field.getDataStore();

			// Using BFS go to target
			getBFSPath(field, startDs, targetF, targetDS, queryRes, where);

		}

		System.out.println("======================\nACTUAL SELECT::");
		for (DataStore ds : queryRes.keySet()) {
			System.out.println(ds.getName() + ":" + queryRes.get(ds));
		}

		System.out.println("======================\nACTUAL WHERE::");
		for (DataStore ds : where.keySet()) {
			HashMap<Field, Field> w = where.get(ds);
			System.out.println(ds.getName() + ":");
			for (Field destF : w.keySet()) {
				System.out.println("Field:[" + destF + "] Will be fetched from src field:[" + w.get(destF) + "]");
			}
		}

		return new Strategy(queryRes, where, query);
	}

	/**
	 * Breadth-first search over fields, where the neighbours of a field are the referenced fields
	 * of every foreign key of its data store. It stops at the first key that references fEnd or
	 * any field of fEnd's data store. path maps each field to the field it was reached from, and
	 * fkPath maps it to the local key field that links to it. If nothing is reached, only fStart
	 * is added to queryRes.
	 */
	void getBFSPath(Field fStart, DataStore start, Field fEnd, DataStore end,
			LinkedHashMap<DataStore, HashSet<Field>> queryRes, LinkedHashMap<DataStore, HashMap<Field, Field>> where) {

		// NEED TO ADD PRE-CONDITION FOR THIS METHOD ... ALL FIELDS HERE
		// SHOULD BE USING ONE DRIVER

		LinkedList<Field> queue = new LinkedList<Field>();
		queue.addLast(fStart);
		HashSet<Field> visitedFields = new HashSet<Field>();
		visitedFields.add(fStart);
		HashMap<Field, Field> path = new HashMap<Field, Field>();

		HashMap<Field, Field> fkPath = new HashMap<Field, Field>(); // contains
																	// fields
																	// which are
																	// foreign
																	// key

		path.put(fStart, null);

		Field terminationField = fStart;
		search: while (!queue.isEmpty()) {
			Field t = queue.removeFirst();
			HashMap<String, ForeignKey> fKeys = t.getDataStore().getForeignKeys();
			for (String fkeyName : fKeys.keySet()) {
				ForeignKey fkey = fKeys.get(fkeyName);
				Field field = fkey.getReference();
				// Only the first field of each key is used as the link.
				Field fKeyField = fkey.getFields().iterator().next();
				if (field == fEnd || field.getDataStore() == fEnd.getDataStore()) {
					terminationField = field;
					fkPath.put(field, fKeyField);
					path.put(field, t);
					break search;
				}
				// The first predecessor found is kept, and marking fields visited stops cycles
				// between data stores.
				if (!visitedFields.contains(field)) {
					queue.addLast(field);
					visitedFields.add(field);
					fkPath.put(field, fKeyField);
					path.put(field, t);
				}

			}

		}

		Field prev = null;
		// Walks back from the termination field to fStart, whose predecessor is null. Example: A.x
		// is selected, A has key A.fa referencing B.id, and B is the query's store. B.id is added
		// to queryRes under B, where[A] maps A.fa to B.id, then A.x is added under A.
		for (Field curr = terminationField; curr != null; curr = path.get(curr)) {

			if (queryRes.get(curr.getDataStore()) == null)
				queryRes.put(curr.getDataStore(), new HashSet<Field>());
			queryRes.get(curr.getDataStore()).add(curr);

			// if field is a foreign key then we have a link
			if (fkPath.containsKey(curr)) {
				Field f = fkPath.get(curr);
				if (where.get(f.getDataStore()) == null)
					where.put(f.getDataStore(), new HashMap<Field, Field>());

				where.get(f.getDataStore()).put(f, curr);
			}

			prev = curr;
		}

	}

	/**
	 * Returns null when the driver or data store is unknown; an unknown field name in a known
	 * store goes to getFieldEnsureExists instead.
	 */
	public Field getField(String fName) {
		Field f = null;

		String[] arr = fName.split("\\.", 3);
		DataDriver driver = getDriver(arr[0]);
		if (driver != null) {
			DataStore ds = driver.getDataStore(arr[1]);
			if (ds != null) {
				f = ds.getField(arr[2]);
				if (f == null)
					f = ds.getFieldEnsureExists(arr[2]);
			}
		}
		return f;
	}

	public Strategy2 getStrategy(String inputContract) {
		return contracts.get(inputContract);
	}

	public boolean isAuthorized(Processable processable, RequestFactory.RequestType type) {
		// Builds a pattern like ^/?(host1|host2|...)$ per server group and
		// matches it against the remote address

		for (String serverGroup : authorizationMap.get(type)) {

			StringBuilder strHosts = new StringBuilder();
			for (String serverGroupHost : serverGroupMap.get(serverGroup)){
				if (strHosts.length() != 0) {
					strHosts.append("|");
				} else {
					strHosts.append("^/?(");
				}

				strHosts.append(serverGroupHost.replace(".", "\\.").replace("*", ".*"));

			}
			strHosts.append(")$");
			if (processable.getInetAddress().toString().matches(strHosts.toString())) {
				return true;
			}

		}

		return false;
	}

	public void setSearchServer(Server searchServer) {
		this.searchServer = searchServer;
	}

	public ServerConnectionManager getConnectionManager() {
		return serverConnectionManager;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void closeAll() {
	}

	public int getServerId() {
		return serverId;
	}

	/**
	 * Check and increment happen under one lock, so two callers cannot both take the last slot;
	 * each true must be paired with one removeRequest.
	 */
	public synchronized boolean checkIncrementConcurrancy() {

		if (currConcurrancy < maxConcurrancy) {
			++currConcurrancy;
			++totalSearchRequests;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void removeRequest() {

		--currConcurrancy;
	}

	/**
	 * Only the first two segments are used, so "d.s.f" also yields store s of driver d; null if
	 * either is unknown.
	 */
	public DataStore getDataStore(String dataStoreName) {
		DataStore ds = null;

		String[] arr = dataStoreName.split("\\.", 3);
		DataDriver driver = getDriver(arr[0]);
		if (driver != null) {
			ds = driver.getDataStore(arr[1]);
		}

		return ds;
	}

	public HashMap<Field, String> getAliasMap() {
		return aliases;
	}

	public HashMap<String, ResultValueRowSource> getRowLevelSource() {
		return rowLevelSource;
	}

}
