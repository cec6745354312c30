package com.bribetro.serviceplatform.resources.step;

import com.bribetro.serviceplatform.datadriver.DataDriver;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.HardCodedQuerySetting;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;
import com.bribetro.serviceplatform.resources.Strategy2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p> 
 * This class provides a base model for All type of steps
 * It has 3 sub-steps
 * <ul>
 * 	<li>SelectStep</li>
 * 	<li>HardCodedStep</li>
 * 	<li>InsertStep</li>
 * </ul>
 * 
 * @see SelectStepSetting
 * @see HardCodedStepSetting
 * @see InsertStepSetting
 */
public abstract class StepSetting {
	
	public String type;
	/**
	 * It defines the order of steps
	 */
	public int order;

	/**
	 * It is set by buildStep.
	 */
	public Step step;
	
	/**
	 * List of special characters need to be replaced
	 */
	public static HashMap<String, String> SPECIAL_CHARS = new HashMap<String, String>();
	
	static{
		// Select and ignore lists are split on commas first, so a literal comma inside a field
		// name must be written as _COMMA_ and is restored after splitting.
		SPECIAL_CHARS.put("_COMMA_", ",");
	}

	/**
	 * This method replaces a special character by it's actual character
	 * 
	 * @param str
	 * @return formated string
	 */
	protected String replaceSpecialChars(String str){
		// Every token is replaced, in HashMap order, so replacements that overlap one another
		// would give results that depend on iteration order.
		for(String spchar: SPECIAL_CHARS.keySet()){
			str = str.replace(spchar, SPECIAL_CHARS.get(spchar));
		}
		return str;
	}
	
	public abstract Step buildStep(ServerConfigurationManager cnfManager,Strategy2 strategy);

	/**
	 * It provides step data model of a SELECT queries
	 * 
	 * <p> <b>order</b> : defines order of the steps in the strategy
	 * </p>
	 * <p><b>type</b> : step type select
	 * </p>
	 * <p><b>selectFields</b> : comma separated list of fields of all datasources part of select queries
	 *  on the step. It have NOT name of datasources separately 
	 * </p>
	 * <p><b>whereFields</b> : map of "where field" names to the names of the parameters supplying their values
	 * </p>
	 * <p><b>postParts</b> : postParts of the queries, keyed by datasource name
	 * </p>
	 * 
	 * @see Path
	 *
	 */
	public static class SelectStepSetting extends StepSetting{
		public String selectFields;
		public HashMap<String,String> whereFields;
		public HashMap<String,String> postParts;
		
		public SelectStepSetting(String type, int order,String selectFields,HashMap<String, String> whereFields,HashMap<String, String> postPart){
			this.type=type;
			this.order = order;
			this.selectFields =selectFields;
			this.whereFields = whereFields;
			this.postParts = postPart;
		}



		/**
		 * This method sets up the SelectStep object.
		 * It finds datasource paths for all fields. 
		 * 
		 * @return step object for select queries
		 * 
		 * @see Path
		 * @see SelectStepSetting.addSelectStep()
		 */
		public Step buildStep(ServerConfigurationManager cnfManager, Strategy2 strategy){
			HashSet<Field> selectFields = new HashSet<Field>();
			HashSet<Field> actualSelectFields = new HashSet<Field>();
			HashMap<Field, Strategy2.ParameterField> where = new HashMap<Field, Strategy2.ParameterField>();
			HashMap<DataStore, String> dsWisePostPart =  new HashMap<DataStore, String>();
			HashMap<DataStore, HashMap<String, Field>> dsWisePostPartValueSources =  new HashMap<DataStore, HashMap<String, Field>>();
			System.out.println(this.selectFields);
			// Tokens are trimmed, so a space after a comma is allowed. A name whose driver or store
			// is not found makes f null, and the next dereference throws.
			String[] arr = this.selectFields.split(",");
			for(int i=0;i<arr.length;i++){
				arr[i] = replaceSpecialChars(arr[i]).trim();
				System.out.println("ssssssssssssssssss::: "+arr[i]);
				Field f = cnfManager.getField(arr[i]);
				System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>"+f);
				actualSelectFields.add(f.getDataStore().getDriver().getActualField(f));
				selectFields.add(f);
			}
			// The driver's actual field is what gets registered with the strategy, while the step
			// itself keeps the configured field.
			strategy.addSelectFields(actualSelectFields);
			
			for(String fName:whereFields.keySet()){
				Field f = cnfManager.getField(fName);
				// A parameter name that is not found stores null as the source. SelectStep then
				// treats that condition as missing from the slate, and the store is skipped.
				Strategy2.ParameterField pf = strategy.getParameter(whereFields.get(fName)); 
				where.put(f, pf);
			}
			
			for(String dataStoreName : postParts.keySet()) {
				DataStore ds = cnfManager.getDataStore(dataStoreName);
				String postPart = postParts.get(dataStoreName);
				// Unknown store names and null post parts are ignored, and a store without a post
				// part gets no value sources entry.
				if(ds == null || postPart == null){
					continue;
				}
				HashMap<String, Field> postPartValueSources = new HashMap<String, Field>();
				dsWisePostPart.put(ds, postPart);
				dsWisePostPartValueSources.put(ds, postPartValueSources);
				String resultString = postPart;
				// group(1) is the whole token, such as @expr(x), and becomes the replacement key;
				// group(2) is the inner name, which is looked up first as a strategy parameter and
				// then as a field.
				Pattern p = Pattern.compile("(@expr\\(([^\\)]+)\\))");
				Matcher m = p.matcher(resultString);
				while (m.find()) {
					Field f = strategy.getParameter(m.group(2));
					if( f ==null )
						f = cnfManager.getField(m.group(2));
					if(f !=null ) {
						// Tokens that resolve to nothing are left out of the map, so they stay in
						// the post part as literal text.
						postPartValueSources.put(m.group(1), f);
					}
				}
			}
			
			step = addSelectStep(selectFields, where, dsWisePostPart, dsWisePostPartValueSources, strategy);
			return step;
		}
		
		private SelectStep addSelectStep(HashSet<Field> selectFields,HashMap<Field,Strategy2.ParameterField> clientWhere, HashMap<DataStore, String> dsWisePostPart, HashMap<DataStore, HashMap<String, Field>> dsWisePostPartValueSources, Strategy2 strategy){
			
			System.out.println("======================\nCLIENT SELECT::");
			for(Field field:selectFields)
				System.out.println( "select:" + field );

			LinkedHashMap<DataStore, HashMap<Field, Field>> where = new LinkedHashMap<DataStore, HashMap<Field, Field>>(); 
			for(Field targetF:clientWhere.keySet()){
				System.out.println("======================\nCLIENT WHERE::\n"+targetF);
				// WHERE conditions are grouped by the store that owns the target field, in the
				// order the HashMap iterates them.
				if(!where.containsKey(targetF.getDataStore())){
					HashMap<Field, Field> wFields= new HashMap<Field, Field>();
					where.put(targetF.getDataStore(),wFields );
				}
				where.get(targetF.getDataStore()).put(targetF, clientWhere.get(targetF));
			}

			LinkedHashMap<DataStore, HashSet<Field>> queryRes = new LinkedHashMap<DataStore, HashSet<Field>>();
			// Join paths are only worked out when there are WHERE conditions; each select field is
			// traced to every condition field.
			if(clientWhere.size()>0){
				Vector<Path> paths = new Vector<Path>();
				for(Field field:selectFields){
					DataStore startDs = field.getDataStore();
					DataStore targetDS = null;
					for(Field targetF:clientWhere.keySet()){
						targetDS = targetF.getDataStore();
						System.out.println("\n\n\nstartField:"+field.getName()+"   targetField:"+targetF.getName());				
						Path.detectPath(field, startDs, targetF, targetDS, paths);
					}
				}
				if(paths.size()>0){
					Path.removeCommonPaths(paths);
				}
				Path.buildFinalSelects(paths, queryRes, where);
			}
			
			// If no paths were built, or there is no WHERE, each field is selected from its own
			// store with no joins.
			if (queryRes.size() == 0){
				for(Field field:selectFields){
					if(!queryRes.containsKey(field.getDataStore())){
						queryRes.put(field.getDataStore(), new HashSet<Field>());
					}
					queryRes.get(field.getDataStore()).add(field);
				}
			}
			
			System.out.println("======================\nACTUAL SELECT::");
			for(DataStore ds:queryRes.keySet()){
				System.out.println( ds.getName() + ":" + queryRes.get(ds) );
			}
			System.out.println("======================\nACTUAL WHERE::");
			for(DataStore ds:where.keySet()){
				HashMap<Field, Field> w = where.get(ds);
				System.out.println( ds.getName() + ":" );
				for(Field destF : w.keySet()){
					System.out.println( "Field:[" + destF + "] Will be fetched from src field:[" + w.get(destF) + "]" );
				}
			}
			
			return new SelectStep(queryRes, where, dsWisePostPart, dsWisePostPartValueSources,strategy);
		}
		
	}

	public static class HardCodedStepSetting extends StepSetting{
		
		/**
		 * TreeMap keeps the queries in ascending order of their integer key.
		 */
		public TreeMap<Integer, HardCodedQuerySetting> hardCodedQuerySettings = new TreeMap<Integer, HardCodedQuerySetting>();
		
		public HardCodedStepSetting(TreeMap<Integer, HardCodedQuerySetting> hardCodedQuerySettings){
			this.hardCodedQuerySettings =hardCodedQuerySettings ;
		}
		
		public Step buildStep(ServerConfigurationManager cnfManager, Strategy2 strategy){
			HashMap<Field, String> aliases = cnfManager.getAliasMap();
			for( Integer order : hardCodedQuerySettings.keySet() ) {
				HardCodedQuerySetting hcqs = hardCodedQuerySettings.get(order);
				HashMap<String, Field> externalValueSources = new HashMap<String, Field>();
				String query = hcqs.getQuery();
				DataDriver driver = cnfManager.getDriver(hcqs.getDriverName());
				// The driver name must resolve, or this call throws.
				hcqs.setDs(driver.getDataStore(hcqs.getDsName()));
				Pattern p = Pattern.compile("(@expr\\(([^\\)]+)\\))");
				Matcher m = p.matcher(query);
				while (m.find()) {
					Field f = strategy.getParameter(m.group(2));
					if( f ==null )
						f = cnfManager.getField(m.group(2));
					if(f !=null ) {
						externalValueSources.put(m.group(1), f);
					}
				}
				hcqs.setExternalValueSources(externalValueSources);
				if(hcqs.getRefererName()!=null)
					hcqs.setReferer(cnfManager.getField(hcqs.getRefererName()));
				if(hcqs.getReferenceName()!=null)
					hcqs.setReference(cnfManager.getField(hcqs.getReferenceName()));
				
				String ignoreFields;
				if( (ignoreFields =hcqs.getIgnoreFieldsName()) !=null){
					// Whitespace around the commas is trimmed here, unlike in the select list.
					String[] arr = ignoreFields.split("\\s*,\\s*");
					HashSet<Field> ignoreFieldSet = new HashSet<Field>();
					for(int i=0;i<arr.length;i++){
						// A "*" marks the whole query as ignored and drops any fields collected
						// before it; fields listed after it are never read.
						if(arr[i].equals("*")){
							hcqs.SetIgnoreQuery(true);
							ignoreFieldSet.clear();
							break;
						}
						arr[i] = replaceSpecialChars(arr[i]);
						Field f = cnfManager.getField(arr[i]);
						ignoreFieldSet.add(f);
					}
					// An empty set is never stored, so the previous ignore fields of the query
					// stay in place.
					if (!ignoreFieldSet.isEmpty())
						hcqs.setIgnoreFields(ignoreFieldSet);
				}
			}
			step = addHardCodedStep(hardCodedQuerySettings, aliases, strategy);
			return step;
		}
		
		private HardCodedStep addHardCodedStep(TreeMap<Integer, HardCodedQuerySetting> hardCodedQuerySettings, HashMap<Field, String> aliases, Strategy2 strategy) {
			return new HardCodedStep(hardCodedQuerySettings, aliases, strategy);
		}
	}
	/**
	 * It provides step data model of a INSERT queries
	 * 
	 * <p> <b>order</b> : defines order of the steps in the strategy
	 * </p>
	 * <p><b>type</b> : step type insert
	 * </p>
	 *
	 */
	public static class InsertStepSetting extends StepSetting{
		public  HashMap<String,String> insertFields;
		
		public InsertStepSetting(String type, int order,String selectFields,HashMap<String, String> insertFields){
			this.type=type;
			this.order = order;
			this.insertFields =insertFields; 
		}

		public Step buildStep(ServerConfigurationManager cnfManager,Strategy2 strategy){
			// Insert steps produce no Step object; callers receive null and step stays unset.
			return null;
		}
		
	}
 
}
