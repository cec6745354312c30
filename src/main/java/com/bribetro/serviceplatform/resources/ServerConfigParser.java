/*
 * Builds a ServerConfigurationManager from one or more XML configuration files by validating each
 * against a bundled schema and walking its node tree with this visitor. Only visitAfterChildren
 * does work, so leaf values land in shared scratch fields (fname, type, alias, order,
 * transformClazz, params and others), and the closing of their parent element consumes and resets
 * them. Consumed values build fields, data stores, drivers, contracts, host rules and connection
 * managers. Files named by include-config are pushed onto a stack and visited within the same
 * parse call. After every file is visited, parse turns the collected host lists into a regex,
 * settles field aliases and hands all results to the manager. State is never cleared between parse
 * calls, so a second call on the same instance adds to the first one's results.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataDriver;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.datadriver.ForeignKey;
import com.bribetro.serviceplatform.datadriver.InMemoryMasterDataDriver;
import com.bribetro.serviceplatform.datadriver.MemCacheDataDriver;
import com.bribetro.serviceplatform.datadriver.MysqlDriver;
import com.bribetro.serviceplatform.request.RequestFactory;
import com.bribetro.serviceplatform.resources.step.StepSetting;
import com.bribetro.serviceplatform.server.connection.DefaultServerConnectionManager;
import com.bribetro.serviceplatform.server.connection.PooledServerConnectionManager;
import com.bribetro.serviceplatform.server.connection.ServerConnectionManager;
import com.bribetro.serviceplatform.transform.FieldLevelTransformerFactory;
import com.bribetro.serviceplatform.transform.ResultBucketLevelTransformerFactory;
import com.bribetro.serviceplatform.transform.ResultBucketTransformer;
import com.bribetro.serviceplatform.transform.RowLevelTransformerFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.configuration.tree.ConfigurationNodeVisitor;
import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class ServerConfigParser implements ConfigurationNodeVisitor {

	private String fname = "";
	private String type = "";
	private String alias = "";
	/**
	 * Fields of the data store being read, keyed by name; replaced with a new map once that data
	 * store is built, so each DataStore keeps its own map.
	 */
	private HashMap<String, Field> fields = new HashMap<String, Field>();
	private HashMap<String, String> strKeys = new HashMap<String, String>();
	private HashMap<String, String> strForeignKeys = new HashMap<String, String>();
	/**
	 * Alias of every parsed field; a field declared without an alias is stored with "" here until
	 * makeAliasTable gives it its own name.
	 */
	private HashMap<Field, String> aliases = new HashMap<Field, String>();	
	/**
	 * Fields whose alias was empty when they closed, waiting to take their own name as alias.
	 */
	private Queue<Field> tempAliasQueue = new LinkedList<Field>();
	/**
	 * Field name to alias pairs from contract "aliases" entries, applied by replaceWithAliases
	 * once all files are visited.
	 */
	private HashMap<String, String> tempAliasKeyMap = new HashMap<String, String>();
	/**
	 * Data stores built for the driver currently being read; handed to that driver when it closes
	 * and then replaced.
	 */
	private HashMap<String, DataStore> dataStores = new HashMap<String, DataStore>();
	private String reference = null;
	private String dataStoreName = "";
	private String driverName = "";
	private HashMap<String, DataDriver> drivers = new HashMap<String, DataDriver>();
	private HashSet<ForeignKey> fKeys = new HashSet<ForeignKey>();
	private String driverPort;
	private String driverHost;
	private String driverUser;
	private String driverPass;
	private String driverType;
	/**
	 * TreeMap so that the pre-queries a MySQL driver receives are ordered by their order number.
	 */
	private Map<Integer, String> preQueryMap = new TreeMap<Integer, String>();
	private int driverConnPool;
	private String driverDB;
	private int driverStartConnPool;
	private String logger;

	// strategy fields
	private int order = 0;
	private String query = null;
	private static Logger statusLogger = Logger.getLogger("StatusLogger");
	private static Logger errorLogger = Logger.getLogger("ErrorLogger");
	/**
	 * Text buffered before logging is configured; written to the status logger once the logger
	 * element is read.
	 */
	private StringWriter prehistoricLog = new StringWriter();
	private int id;
	private Strategy2 strategy = new Strategy2();
	private String whereField;
	private String whereValue;
	private HashMap<String, String> where = new HashMap<String, String>();
	private HashMap<String, String> dsWisePostPart = new HashMap<String, String>();
	private String contractName;
	private HashMap<String, Strategy2> contracts = new HashMap<String, Strategy2>();

	// socket fields
	private String socketType;
	private int socketTimeout;
	private ServerConnectionManager serverConnectionManager;
	private int portNumber;
	/**
	 * The same builder is handed to the connection manager during the visit and only filled with
	 * the host pattern after all files are visited.
	 */
	private StringBuilder allowedHosts = new StringBuilder();
	/**
	 * Request type to allowed host names or server group names; a group name expands to its hosts
	 * when parse builds the pattern.
	 */
	private Map<RequestFactory.RequestType, Set<String>> authorizationMap = new HashMap<RequestFactory.RequestType, Set<String>>();
	private Map<String, Set<String>> serverGroupMap = new HashMap<String, Set<String>>();
	private RequestFactory.RequestType requestType;
	private int maxConcurrancy = 30;
	private String defaultValue;
	private boolean defaultValueFound = false;
	private HashSet<ConfigDependent> serverConfigDependentDrivers = new HashSet<ConfigDependent>();
	private String driverWeights;

	// merge-up
	private HashSet<String> dsToMergeUp = new HashSet<String>();

	// hard coded query settings fields
	private String hcQuery = "";
	private String hcDsName = "";
	private String hcDriverName = "";
	private String hcType = "";
	private int hcOrder = 0;
	/**
	 * Hard-coded query settings of the current step, ordered and keyed by their order number; a
	 * repeated order replaces the earlier setting.
	 */
	private TreeMap<Integer, HardCodedQuerySetting> hardCodedQuerySettings = new TreeMap<Integer, HardCodedQuerySetting>();

	/**
	 * Transformer parameters keyed by their order, so values().toArray yields them in ascending
	 * order.
	 */
	private TreeMap<Integer, String> params = new TreeMap<Integer, String>();
	private HashMap<String, Field> substituionFields = new HashMap<String, Field>();
	// transformer's parameter
	private int paramOrder;
	private String param;
	/**
	 * "default" or "" means no transformer; each element that uses it resets it to "default".
	 */
	private String transformClazz = "default";

	/**
	 * Config files still to visit; configSet holds every path ever queued, so an include cycle
	 * cannot queue a file twice.
	 */
	private Stack<String> configs = new Stack<String>();
	private HashSet<String> configSet = new HashSet<String>();
	private String rowLevelTransformDataStore = "";

	// contract setting primary key
	private HashSet<String> contractPrimaryKeysSetting = new HashSet<String>();
	
	private HashMap<String, ResultValueRowSource> rowLevelSource = new HashMap<String, ResultValueRowSource>();
	private String serverGroupName;
	private boolean isNullable = false;
	private String referer;
	private String ignoreFields=null;
	private ResultBucketTransformer rbt = null;
	
	public void debug(){
		int tab = 1;
		for(String driversName : this.drivers.keySet()){
			DataDriver dv = this.drivers.get(driversName);
			DataStore ds = dv.getDataStore("cvexp");
		}
	}

	public ServerConfigParser() {

	}

	public ServerConfigurationManager parse(String configPath, int portNumber,
			StringWriter prehistoricLog) throws Throwable {
		// Stored before visiting because the logger and connection elements read it while the tree
		// is walked.
		this.portNumber = portNumber;
		if (prehistoricLog != null) {
			this.prehistoricLog = prehistoricLog;
		}
		configs.add(configPath);
		configSet.add(configPath);

		URL schema = this.getClass().getClassLoader()
				.getResource("resources/conf_schema.xsd");
		while (!configs.empty()) {
			// next config file to validate and visit
			String config = configs.pop();
			// The schema stream is opened anew for each file, since every validation reads one
			// stream.
			InputStream is = (InputStream) schema.getContent();
			// Validation runs before XMLConfiguration loads the file, so a file that breaks the
			// schema is never visited.
			XmlSchemaValidator.validate(is, config);
			XMLConfiguration xmlconfig = new XMLConfiguration(config);
			// Visiting may push included files onto configs, which this loop then pops; the stack
			// makes the last queued include run first.
			xmlconfig.getRootNode().visit(this);
		}

		// building allowed hosts
		HashSet<String> allowedHostSet = new HashSet<String>();
		// A host or group name that is not a known server group becomes a group holding only
		// itself, so the lookup below always finds a set.
		for (RequestFactory.RequestType s : authorizationMap.keySet()) {
			for (String str : authorizationMap.get(s)) {
				HashSet<String> hs = null;
				// create on map containing itself
				if (!serverGroupMap.containsKey(str)) {
					hs = new HashSet<String>();
					hs.add(str);
					serverGroupMap.put(str, hs);
				}
				allowedHostSet.addAll(serverGroupMap.get(str));
			}
		}
		// Joins all hosts into one anchored alternation, escaping dots and making "*" a wildcard;
		// for hosts "10.0.*" and "localhost" the result is "^/?(10\.0\..*|localhost)$", with the
		// order of alternatives following HashSet iteration.
		for (String strAllHost : allowedHostSet) {
			if (allowedHosts.length() != 0) {
				allowedHosts.append("|");
			} else {
				allowedHosts.append("^/?(");
			}
			allowedHosts.append(strAllHost.replace(".", "\\.").replace("*",
					".*"));
		}
		allowedHosts.append(")$");

		// end building allowed hosts

		makeAliasTable(tempAliasQueue);

		// final ServerConfigurationManager creation
		return new ServerConfigurationManager(
				drivers, fKeys, contracts, serverConnectionManager,
				this.portNumber, allowedHosts, authorizationMap, serverGroupMap,
				maxConcurrancy, serverConfigDependentDrivers, aliases,
				rowLevelSource);

	}
	
	
	// Creating a HashMap aliases using the tempAliasQueue queue. 
	private void makeAliasTable(Queue<Field> qe){
		// poll removes the head on each pass, so the queue is drained and the loop ends when it is
		// empty.
		Iterator iterator = qe.iterator();
		while(iterator.hasNext()){
			Field tempF = qe.poll();
			// A field without a declared alias uses its own name, which is what contract alias
			// entries are matched against.
			aliases.put(tempF, tempF.getName());	
		}
		replaceWithAliases(aliases, tempAliasKeyMap);		
	}
	
	// Replacing all non-aliased value which has one of them set as an alias to some another field.
	private void replaceWithAliases(HashMap<Field, String> aliasMap, HashMap<String, String> tempAliasKeyMap){
		String key;
		// For each contract alias entry, every field whose current alias equals the entry's key
		// gets the entry's alias instead; for example a field "uid" with default alias "uid" and
		// an entry uid to userId ends up aliased "userId".
		for(Iterator<String> iterator = tempAliasKeyMap.keySet().iterator(); iterator.hasNext();){
			key = iterator.next();
			if(aliases.containsValue(key)){
				for(Map.Entry<Field, String> e : aliases.entrySet()){
					if(key.equals(e.getValue())){
						Field field = e.getKey();
						aliases.remove(key);	
						aliases.put(field, tempAliasKeyMap.get(key));	
					}		
				}
			}	
		}	
	}


	/**
	 * Returning false lets the visitor walk the whole tree.
	 */
	public boolean terminate() {
		return false;
	}

	/**
	 * Runs once per node after all its children, so a parent element sees the values its children
	 * already stored; dispatch is on the parent's name first, then the node's own name.
	 */
	public void visitAfterChildren(ConfigurationNode node) {
		String name = node.getName();
		// The root has no parent and no setting of its own.
		if (node.getParentNode() == null)
			return;
		String value = null;
		if (node.getValue() != null)
			value = node.getValue().toString();
		String parname = node.getParentNode().getName();
		try {
			if (parname.equals("field") || parname.equals("system-field")) {
				if (name.equals("name"))
					fname = value;
				else if (name.equals("type"))
					type = value;
				else if (name.equals("alias"))
					alias = value;
			}
			else if (parname.equals("transformer")) {
				if (name.equals("name")) {
					transformClazz = value;
				} else if (name.equals("parameter")) {
					// Stores the latest param value under the latest paramOrder; a repeated order
					// overwrites the earlier value.
					params.put(paramOrder, this.param);
				}
			} 
			else if (parname.equals("row-level-transformer")) {
					if (name.equals("name")) {
						transformClazz = value;
					} else if (name.equals("parameter")) {
						params.put(paramOrder, this.param);
					} else if(name.equals("datastore")){
						rowLevelTransformDataStore = value;
					}
				}
			else if (parname.equals("param")) {
				// Children of a param element set the order and value that the enclosing parameter
				// element later stores in params.
				if (name.equals("order")) {
					this.paramOrder = Integer.parseInt(value);
				} else if (name.equals("param")) {
					this.param = value;
				}
			} else if (parname.equals("key")) {
				if (name.equals("name"))
					fname = value;
				else if (name.equals("type"))
					type = value;
			} else if (parname.equals("data-store")) {
				// A closing field builds either a plain Field or a TransformerField with the
				// pending transformer, then resets transformer state so the next field starts
				// without one.
				if (name.equals("field") || name.equals("system-field")) {
					Field field = null;
					if (transformClazz.equals("default")
							|| transformClazz.equals("")) {
						field = new Field(fname, type);
					} else {
						TransformerField f = new TransformerField(fname, type);
						f.setTransformer(FieldLevelTransformerFactory
								.getInstance(transformClazz, params.values()
										.toArray(new String[params.size()])));
						field = f;
					}
					transformClazz = "default";
					params = new TreeMap<Integer, String>();
					this.fields.put(fname, field);
					aliases.put(field, alias);
					// Only fields with an empty alias are queued to take their own name.
					if("".equals(alias)){
						tempAliasQueue.add(field);
					}
					alias = "";
				} else if (name.equals("key")) {
					// Key name to key type, turned into keys by DataStore.buildKeys when the data
					// store closes.
					strKeys.put(fname, type);
				} else if (name.equals("name")) {
					dataStoreName = value;
				} else if (name.equals("forgein-key")) {
					// Maps the foreign-key field name to the referenced target set by its refer
					// child.
					strForeignKeys.put(fname, reference);
				}
			}
			else if (parname.equals("substitution-fields")) {
				// Substitution fields are always TransformerFields, with or without a transformer,
				// and are recorded both as ordinary fields and as substitution fields.
				if (name.equals("field") || name.equals("system-field")) {
					Field field = null;
					TransformerField f = null;
					// override with Transformer type
					if (transformClazz.equals("default")
							|| transformClazz.equals("")) {
						f = new TransformerField(fname, type);
						field = f;
					} else {
						f = new TransformerField(fname, type);
						f.setTransformer(FieldLevelTransformerFactory
								.getInstance(transformClazz, params.values()
										.toArray(new String[params.size()])));
						field = f;
					}
					transformClazz = "default";
					params = new TreeMap<Integer, String>();
					this.fields.put(fname, field);
					this.substituionFields.put(fname, f);
					aliases.put(field, alias);
					if("".equals(alias)){
						tempAliasQueue.add(field);
					}
					alias = "";
				}
			} else if (parname.equals("forgein-key")) {
				if (name.equals("refer")) {
					reference = value;
				} else if (name.equals("name"))
					fname = value;
			} // DataStore build from parsed data.
			else if (parname.equals("driver")) {
				// The data store's name, fields and keys were all set by children that closed
				// earlier; after building, the collected maps are replaced so the next data store
				// starts empty, while foreign keys accumulate across all data stores in fKeys.
				if (name.equals("data-store")) {
					DataStore ds = new DataStore(dataStoreName);
					ds.setFields(fields);
					ds.setSubstitutionFields(substituionFields);
					ds.buildKeys(strKeys);
					fKeys.addAll(ds.buildForeignKeys(strForeignKeys));
					reference = null;
					fields = new HashMap<String, Field>();
					substituionFields = new HashMap<String, Field>();
					strKeys = new HashMap<String, String>();
					strForeignKeys = new HashMap<String, String>();
					dataStores.put(dataStoreName, ds);
				} else if (name.equals("name")) {
					driverName = value;
				} else if (name.equals("port")) {
					driverPort = value;
				} else if (name.equals("host")) {
					driverHost = value;
				} else if (name.equals("db")) {
					driverDB = value;
				} else if (name.equals("user")) {
					driverUser = value;
				} else if (name.equals("type")) {
					driverType = value;
				} else if (name.equals("password")) {
					// Driver settings stay in these fields until the services-level driver element
					// closes and builds the driver.
					driverPass = value;
				} else if (name.equals("max-connection-pool-size")) {
					driverConnPool = Integer.parseInt(value);
				} else if (name.equals("start-connection-pool-size")) {
					driverStartConnPool = Integer.parseInt(value);
				} else if(name.equals("contract")){
					contractName = value;
				} else if (name.equals("weight")){
					driverWeights = value;
				}

			} else if (parname.equals("pre-query")) {
				// A pre-query is kept only when its order closed first with a non-zero value; an
				// order of 0 drops the query.
				if (name.equals("order"))
					order = Integer.parseInt(value);
				if (name.equals("query")) {
					query = value;
					if (query != null && order != 0) {
						preQueryMap.put(order, value);
					}
				}
			} else if (parname.equals("contract")) {
				if (name.equals("parameter")) {
					Field f = null;
					// Uses the id, order, name and type set by the parameter's children; the
					// default value and nullable flag are reset so the next parameter does not
					// inherit them, while id, order, name and type are not reset.
					if (defaultValueFound) { // default ... + nullable
						f = strategy.addParameterField(id, order, fname, type,
								defaultValue);
					} else { // not default ... + nullable
						f = strategy.addParameterField(id, order, fname, type);
					}
					f.setIsNullable(isNullable);
					// reset default value
					defaultValueFound = false;
					isNullable = false;
				} else if (name.equals("row-level-transform")) {
					// Only a transformed row source is recorded, keyed by the data store named in
					// the transform; with no transformer nothing is registered.
					ResultValueRowSource rlt =  null;
					if (transformClazz.equals("default")
							|| transformClazz.equals("")) {
						rlt = new ResultValueRowSource.DeafultResultValueRowSource();
					} else {
						rlt = new ResultValueRowSource.TransformedResultValueRowSource(RowLevelTransformerFactory
								.getInstance(transformClazz, params.values()
										.toArray(new String[params.size()])));
						rowLevelSource.put(rowLevelTransformDataStore, rlt);
					}
					transformClazz = "default";
					params = new TreeMap<Integer, String>();
					rowLevelTransformDataStore = "";
				} else if (name.equals("result-level-transform")) {
					if (transformClazz.equals("default")
							|| transformClazz.equals("")) {
						// Without a transformer the factory is asked for "default" with an empty
						// parameter string.
						rbt = ResultBucketLevelTransformerFactory
								.getInstance(transformClazz, "");
					} else {
						rbt = ResultBucketLevelTransformerFactory
								.getInstance(
										transformClazz,
										params.values().toArray(
												new String[params.size()]));
					}
					System.out.println("RBT :::"
							+ rbt.getClass().getCanonicalName());
					transformClazz = "default";
					params = new TreeMap<Integer, String>();
				} else if (name.equals("step")) {
					// A select step takes the step's value, order, selected fields and the
					// collected where and post-part maps, which are then replaced; a hard-coded
					// step takes all query settings collected so far.
					if (type.equals("select")) {
						strategy
								.addStepSettings(new StepSetting.SelectStepSetting(value,
										order, fname, where, dsWisePostPart));
						where = new HashMap<String, String>();
						dsWisePostPart = new HashMap<String, String>();
					} else if (type.equals("hard-coded")) {
						strategy
								.addStepSettings(new StepSetting.HardCodedStepSetting(
										hardCodedQuerySettings));
						hardCodedQuerySettings = new TreeMap<Integer, HardCodedQuerySetting>();
					}
				} else if (name.equals("name")) {
					contractName = value;
				} else if (name.equals("merge-results-up")) {
					dsToMergeUp.add(value);
				} else if(name.equals("primary-key")){
					contractPrimaryKeysSetting.add(value);
				} else if(name.equals("aliases")){
					// Pairs the current fname with the pending alias; the pair is applied only
					// after all files are visited.
					tempAliasKeyMap.put(fname,alias);
					alias = "";
				}

			} else if (parname.equals("contracts")) {
				// Any child of contracts closing completes the current contract: the strategy is
				// stored under contractName, receives its result transformer, merge-up and
				// primary-key settings, and a fresh strategy starts for the next contract.
				contracts.put(contractName, strategy);
				if ( rbt != null) {
					strategy.addResultLevelTransformer(rbt);
				}
				rbt=null;
				// adding merge-up setting to contract
				strategy.addDsToMergeUpSetting(dsToMergeUp);
				strategy.addPrimaryKeysSetting(contractPrimaryKeysSetting);
				dsToMergeUp = new HashSet<String>();
				contractPrimaryKeysSetting = new HashSet<String>();
				// reset strategy block
				strategy = new Strategy2();
			} else if (parname.equals("parameter")) {
				if (name.equals("order")) {
					order = Integer.parseInt(value);
				} else if (name.equals("id")) {
					id = Integer.parseInt(value);
				} else if (name.equals("name")) {
					fname = value;
				} else if (name.equals("type")) {
					type = value;
				} // any default values
				else if (name.equals("value")) {
					// Marks that a default exists, so the contract parameter closing passes it to
					// addParameterField.
					this.defaultValue = value;
					defaultValueFound = true;
				} else if(name.equals("nullable")){
					// Any value other than "true" leaves the parameter non-nullable.
					isNullable = value.equals("true");
				}

				
			} else if (parname.equals("select")) {
				if (name.equals("fields")) {
					fname = value;
				}
			} else if (parname.equals("where")) {
				// whereField and whereValue are shared with post-part elements; the enclosing step
				// records them when the where or post-part element closes.
				if (name.equals("field")) {
					whereField = value;
				} else if (name.equals("parameter")) {
					whereValue = value;
				}
			} else if (parname.equals("query")) {
				if (name.equals("type")) {
					hcType = value;
				} else if (name.equals("order")) {
					hcOrder = Integer.parseInt(value);
				} else if (name.equals("driver")) {
					hcDriverName = value;
				} else if (name.equals("datastore")) {
					hcDsName = value;
				} else if (name.equals("string")) {
					// Hard-coded query values wait here until the step's query element closes and
					// builds the setting.
					hcQuery = value;
				} else if(name.equals("refer")){
					reference=value;
				}else if(name.equals("referer")){
					this.referer = value;
				}else if(name.equals("ignore-fields")){
					this.ignoreFields = value;
				}

			} else if (parname.equals("post-part")) {
				if (name.equals("data-store")) {
					whereField = value;
				} else if (name.equals("value")) {
					whereValue = value;
				}
			} else if (parname.equals("step")) {
				if(name.equals("where")){
					where.put(whereField, whereValue);
				} else if (name.equals("type")) {
					type = value;
				} else if (name.equals("order")) {
					order = Integer.parseInt(value);
				} else if (name.equals("post-part")) {
					dsWisePostPart.put(whereField, whereValue);
				}
				else if (name.equals("query")) {
					// A non-empty value on the step's own query element overrides the query string
					// from its children.
					if(value!=null && !"".equals(value))
						hcQuery = value;
					HardCodedQuerySetting hcqSetting = new HardCodedQuerySetting(
							hcOrder, hcType, hcQuery, hcDriverName, hcDsName);
					// Referer and reference are attached only when both are present.
					if(referer != null && reference!=null){					
						hcqSetting.setRefererName(referer);
						hcqSetting.setReferenceName(reference);					
					}
					if(ignoreFields != null){
					hcqSetting.setIgnoreFieldsName(ignoreFields);
					}
					hardCodedQuerySettings.put(hcOrder, hcqSetting);
					// reset of values
					hcOrder = 0;
					hcQuery = "";
					hcDsName = "";
					hcDriverName = "";
					hcType = "";
					reference = null;
					referer = null;
					ignoreFields = null;
				}

			} else if (parname.equals("row-level-transform")) {
				if (name.equals("name")) {
					transformClazz = value;
				} else if (name.equals("data-store")) {
					rowLevelTransformDataStore = value;
				} else if (name.equals("parameter")) {
					params.put(paramOrder, this.param);
				}
			} else if (parname.equals("services")) {
				// An include is queued only the first time its path appears; parse visits it after
				// the current file.
				if (name.equals("include-config") && !configSet.contains(value)) {
					configs.add(value);
					configSet.add(value);
				} else if (name.equals("driver")) {
					// The maximum pool size is raised to the start size when smaller; start 5 and
					// max 3 give a maximum of 5.
					if (this.driverConnPool < this.driverStartConnPool)
						this.driverConnPool = this.driverStartConnPool;
					// The driver type chooses the driver class; any other type builds no driver,
					// yet its data stores are still dropped below.
					if ("mysql".equals(this.driverType)) {
						// Final DataDriver to set in final
						// ServerConfigManager in ServerConfigParser
						MysqlDriver md = new MysqlDriver(driverStartConnPool,
								this.driverConnPool, this.driverHost,
								this.driverDB, this.driverUser, this.driverPass,
								preQueryMap);
						// Only the MySQL driver takes the pre-queries, so only it resets them
						// along with order and query.
						preQueryMap = new TreeMap<Integer, String>();
						order = 0;
						query = null;
						md.addDataStores(dataStores);
						md.setName(driverName);
						drivers.put(driverName, md);
					} else if ("memory".equals(this.driverType)) {
						// The contract name here is the last one read, whether from the driver's
						// contract child or a contract's name.
						InMemoryMasterDataDriver md = new InMemoryMasterDataDriver(contractName); 
						md.addDataStores(dataStores);
						md.setName(driverName);
						this.serverConfigDependentDrivers.add(md);
						drivers.put(driverName, md);
					} else if("memcache".equals(this.driverType)){
						MemCacheDataDriver md = new MemCacheDataDriver(contractName,driverStartConnPool,driverConnPool,driverHost,driverWeights);
						this.serverConfigDependentDrivers.add(md);
						md.addDataStores(dataStores);
						drivers.put(driverName, md);
						md.setName(driverName);
					}
					// Data stores already handed to a driver are dropped so the next driver starts
					// with none.
					dataStores = new HashMap<String, DataStore>();
				} else if (name.equals("logger")) {
					// Existing appenders are removed so the properties file alone defines logging;
					// "port" is set before loading so the file can refer to it or override it.
					Logger.getRootLogger().removeAllAppenders();
					Logger.getLogger("QueryLogger").removeAllAppenders();
					Logger.getLogger("ErrorLogger").removeAllAppenders();
					Logger.getLogger("StatusLogger").removeAllAppenders();
					Properties properties = new Properties();
					try {
						properties.setProperty("port",
								Integer.toString(this.portNumber));
						FileInputStream loggerProperties = new FileInputStream(value);
						properties.load(loggerProperties);
						loggerProperties.close();
						PropertyConfigurator.configure(properties);
					} catch (Exception e) {
						errorLogger.log(Level.FATAL, "Logging config failure: "
								+ e);
						// A logging configuration that cannot be loaded ends the process.
						System.exit(1);
					}
					HashMap<Appender, Layout> appenderLayoutMap = new HashMap<Appender, Layout>();
					// Status appenders briefly use a bare message layout so the buffered startup
					// text is written as is, then each gets its saved layout back.
					Enumeration<Appender> apps = statusLogger
							.getAllAppenders();
					while (apps.hasMoreElements()) {
						Appender app = apps.nextElement();
						appenderLayoutMap.put(app, app.getLayout());
						app.setLayout(new PatternLayout("%m"));
					}
					statusLogger.log(Level.INFO, prehistoricLog.toString());
					for (Appender app : appenderLayoutMap.keySet()) {
						app.setLayout(appenderLayoutMap.get(app));
					}
				} else if (name.equals("connection")) {
					// A socket type must have been read earlier; "persistent" selects the pooled
					// manager and any other value the default one.
					if (socketType.equals("persistent")) {
						serverConnectionManager = new PooledServerConnectionManager(
								portNumber, socketTimeout, allowedHosts);
					} else {
						serverConnectionManager = new DefaultServerConnectionManager(
								portNumber, socketTimeout, allowedHosts);
					}
				}
			} else if (parname.equals("socket")) {
				if (name.equals("type")) {
					socketType = value;
				} else if (name.equals("timeoutms")) {
					socketTimeout = Integer.parseInt(value);
				}
			} else if (parname.equals("connection")) {
				if (name.equals("allowed-host")) {
					if (!authorizationMap.containsKey(requestType)) {
						authorizationMap.put(requestType, new HashSet<String>());
					}
					// A loopback name also admits the IPv6 loopback address for the same request
					// type.
					if (value.equals("127.0.0.1")
							|| value.equals("localhost")) {
						authorizationMap.get(requestType).add("0:0:0:0:0:0:0:1");
					}
					authorizationMap.get(requestType).add(value);
				}
				if (name.equals("server-group")) {
					// load the hosts of the server group
					if (!serverGroupMap.containsKey(serverGroupName)) {
						serverGroupMap.put(serverGroupName,
								new HashSet<String>());
					}
					serverGroupMap.get(serverGroupName).add(value);
				}
			} else if (parname.equals("allowed-host")) {
				if (name.equals("request-type"))
					requestType = RequestFactory.RequestType.getRequestType(value);
			} else if (parname.equals("server-group")) {
				if (name.equals("name")) {
					serverGroupName = value;
				}
			} else if (name.equals("max-concurrancy")) {
				maxConcurrancy = Integer.parseInt(value);
			}
		} catch (Exception e) {
			errorLogger.log(Level.ERROR, e);
			e.printStackTrace();
			// A value the configuration cannot take stops the start, as an invalid file does.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Left empty because every element is handled once its children are done.
	 */
	@Override
	public void visitBeforeChildren(ConfigurationNode node) {
	}

}
