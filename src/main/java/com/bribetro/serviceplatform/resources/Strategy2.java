/*
 * Defines a named contract: its parameters, their defaults, and an ordered list of step settings.
 * Configuration adds parameters, steps, and the names of merge-up stores and primary keys.
 * buildSteps then resolves those names through a ServerConfigurationManager and builds each step,
 * letting steps add their select fields. Per request, readParameterValues decodes the client's
 * parameters into a slate, execute runs the steps in order over a shared result bucket, and
 * writeResult sends the merge-up store names followed by the bucket's own output.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.exception.SpParameterMissMatchException;
import com.bribetro.serviceplatform.resources.step.StepSetting;
import com.bribetro.serviceplatform.resources.values.StringValue;
import com.bribetro.serviceplatform.transform.ResultBucketTransformer;
import com.bribetro.serviceplatform.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Vector;

public class Strategy2 {

	/**
	 * A Field that also carries the numeric id given at declaration; parameters are found by name.
	 */
	public class ParameterField extends Field{

		public int id;

		
		public ParameterField( String name, String type,int id) {
			super(name, type);
			this.id = id;
		}
		
		@Override
		public String toString(){
			return "PARAMETER FIELD : ["+super.toString()+"]";
		}
		

	}

	private String name;

	/**
	 * Parameters by name; adding a second one with the same name replaces the first.
	 */
	HashMap<String, ParameterField> parameters;
	/**
	 * Default values of parameters that have one, each keyed by value string as readValue builds
	 * them.
	 */
	HashMap<ParameterField, HashMap<String, CellTuple>> defaultParameterValues;
	private Vector<StepSetting> stepSettings;

	/**
	 * Created by buildSteps; addSelectFields relies on it existing.
	 */
	public HashSet<Field> selectFieldsInAllSteps;
	
	private HashSet<DataStore> dsToMergeUp = new HashSet<DataStore>();  
	/**
	 * Names given by configuration; buildSteps turns them into the data stores in dsToMergeUp.
	 */
	private HashSet<String> dsToMergeUpSetting = new HashSet<String>();  
	
	private HashMap<Field, String> aliases = new HashMap<Field, String>();
	
	private HashSet<Field> pKeys = new HashSet<Field>();
	private HashSet<String> pKeysSetting = new HashSet<String>();
	
	private HashMap<String,ResultValueRowSource> rowLevelSource = new HashMap<String,ResultValueRowSource>(); 
	
	private ResultBucketTransformer rbt = null;
	
	/**
	 * Creates a new instance.
	 */
	public Strategy2() {
		this.parameters = new HashMap<String, ParameterField>();
		this.defaultParameterValues = new HashMap<ParameterField, HashMap<String, CellTuple>>();
		this.stepSettings = new Vector<StepSetting>();
	}

	public Strategy2(TreeMap<Integer, ParameterField> parameters) {
	}

	/**
	 * Add parameter field
	 * 
	 * @param order
	 * @param fname
	 * @return the added parameter field
	 */
	public ParameterField addParameterField(int id, int order, String fname, String type) {
		ParameterField pf = new ParameterField(fname, type,id);
		this.parameters.put(fname, pf);

		return pf;
	}

	public ParameterField addParameterField(int id, int order, String fname, String type, String value)
			throws IOException {
		ParameterField pf = this.addParameterField(id, order, fname, type);
		HashMap<String, CellTuple> cells = readValue(value, pf);
		this.defaultParameterValues.put(pf, cells);
		return pf;
	}

	/**
	 * Parses a configured default. An INT is normalized through parseInt, so "007" is stored as
	 * "7", and text that is not a number throws NumberFormatException. A type other than INT or
	 * STRING yields one cell keyed by null with a null value.
	 */
	private HashMap<String, CellTuple> readValue(String value, ParameterField pf){

		String type = pf.getType();

		StringValue valAtom = null;
		String strVal = null;
		if (type.equals("INT"))
		{
			int val = Integer.parseInt(value);
			strVal = Integer.toString(val);
			valAtom = new StringValue(Integer.toString(val));

		} 
		else if (type.equals("STRING"))
		{
			strVal = value;
			valAtom = new StringValue(strVal);
		}

		CellTuple ct = new CellTuple(pf, valAtom);
		HashMap<String, CellTuple> cells = new HashMap<String, CellTuple>();
		cells.put(strVal, ct);

		return cells;
	}


	/**
	 * Reads one parameter value in the wire form of its type. INT is one int and STRING one string
	 * from Util.readString. STRINGRANGE is an int then two strings, and INTARRAY and STRINGARRAY
	 * are a count then that many elements. Cells are keyed by their value string, so repeated
	 * elements collapse: ints 3, 3, 5 give keys "3" and "5". Any other type reads nothing from the
	 * stream.
	 */
	private HashMap<String, CellTuple> readValue(DataInputStream din, ParameterField pf) throws IOException {
		String type = pf.getType();

		StringValue valAtom = null;
		String strVal = null;
		if (type.equals("INT"))
		{
			int val = din.readInt();
			strVal = Integer.toString(val);
			valAtom = new StringValue(Integer.toString(val));

		} 
		else if (type.equals("STRING"))
		{
			strVal = Util.readString(din);
			valAtom = new StringValue(strVal);
		}
		else if (type.equals("STRINGRANGE"))
		{	
			// Get int length and then burn it from stream
			din.readInt();
			strVal = Util.readString(din);
			String strVal2 = Util.readString(din);
			// The two ends, low end first, each a value of its own: the query builders bind them
			HashMap<String, CellTuple> cells = new LinkedHashMap<String, CellTuple>();
			cells.put(strVal, new CellTuple(pf, new StringValue(strVal)));
			cells.put(strVal2, new CellTuple(pf, new StringValue(strVal2)));
			return cells;
		}
		else if (type.equals("INTARRAY")) {
			int count = din.readInt();
			// Each element is a value of its own; none leaves the field without values
			HashMap<String, CellTuple> cells = new LinkedHashMap<String, CellTuple>();
			for (int i = 0; i < count; ++i) {
				int val = din.readInt();
				strVal = Integer.toString(val);
				cells.put(strVal, new CellTuple(pf, new StringValue(strVal)));
			}
			return cells;

		} else if (type.equals("STRINGARRAY")) {
			int count = din.readInt();
			HashMap<String, CellTuple> cells = new LinkedHashMap<String, CellTuple>();
			for (int i = 0; i < count; ++i) {
				String val = Util.readString(din);
				cells.put(val, new CellTuple(pf, new StringValue(val)));
			}
			return cells;

		}

		CellTuple ct = new CellTuple(pf, valAtom);
		HashMap<String, CellTuple> cells = new HashMap<String, CellTuple>();
		cells.put(strVal, ct);

		return cells;
	}

	public void addStepSettings(StepSetting stepSetting) {
		stepSettings.add(stepSetting);
	}

	/**
	 * Reads a count, then that many name and value pairs; unknown or repeated names throw at once.
	 * Example: parameters a, b and c, with b having a default and c nullable. A client sending
	 * only a gives 1, the default of b makes 2, and the nullable c makes 3, which equals the three
	 * parameters. Leaving out a parameter with neither default nor nullability falls short and
	 * throws.
	 */
	public HashMap<Field, HashMap<String, CellTuple>> readParameterValues(DataInputStream din) throws IOException , SpParameterMissMatchException {
	
		// SP parameter exception will be thrown if the parameter name does not exist
		// or the parameter count does not match
		
		HashMap<Field, HashMap<String, CellTuple>> initSlate = new HashMap<Field, HashMap<String, CellTuple>>();

		int parametersCount = din.readInt();

		int paramsUsedCount=0;
		
		for (int i = 0; i < parametersCount; ++i) {
			String fieldName = Util.readString(din);
			
			// A name sent twice is refused too, so that every parameter is counted once
			if(!parameters.containsKey(fieldName) || initSlate.containsKey(parameters.get(fieldName)))
			{
				throw new SpParameterMissMatchException();
			}
			
			ParameterField pf = parameters.get(fieldName);

			HashMap<String, CellTuple> cells = readValue(din, pf);
			initSlate.put(pf, cells);

			++paramsUsedCount;
		}

		// Now let us quickly apply the default rules too
		for(ParameterField pf: defaultParameterValues.keySet()){

			// A value sent by the client overrides the default.
			if(!initSlate.containsKey(pf)){
				++paramsUsedCount;
				initSlate.put(pf, defaultParameterValues.get(pf));	
			}
		}

		// A nullable parameter may be left out: its substitution gives null
		for(ParameterField pf: parameters.values()){
			// A nullable parameter filled by a default is already in the slate, so it is not
			// counted twice.
			if(!initSlate.containsKey(pf) && pf.isNullable()){
				++paramsUsedCount;
			}
		}
		
		//At the end the total parameter accounted for & as per strategy must match
		if(paramsUsedCount!=parameters.size()){
			throw new SpParameterMissMatchException();
		}

		return initSlate;
	}

	//----- Peforms whole action
	public void execute(ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate) 
			throws SPSQLException, MaxPoolConnectionException {


		//loop over all defined setting and use each step in that setting to execute the strategy
		for(StepSetting stepSetting: stepSettings){
			
			// Steps run in insertion order, each receiving the same result bucket and slate.
			stepSetting.step.excecute(resBucket, slate);

		}

	}

	
	public ParameterField getParameter(String fieldName){
		return parameters.get(fieldName);
	}
	
	/**
	 * Build initial
	 */
	public void buildSteps(ServerConfigurationManager cnfManager) {

		// Adding Alias values
		aliases = cnfManager.getAliasMap();
		rowLevelSource=cnfManager.getRowLevelSource(); 
		
		// Adding Merge Up tables
		for(String dsName: dsToMergeUpSetting){
			// A name that does not resolve adds null to the set.
			DataStore ds = cnfManager.getDataStore(dsName);
			dsToMergeUp.add(ds);
		}
		
		// Adding Primary Keys
		for(String pKeyName: pKeysSetting){
			Field f = cnfManager.getField(pKeyName);
			pKeys.add(f);
			// A primary key whose driver or data store is unknown leaves f null, and this line
			// then throws NullPointerException.
			System.out.println("IN STRATEGY 2" + f.getName());
		}

		selectFieldsInAllSteps= new HashSet<Field>();
		
		for(StepSetting stepSetting: stepSettings){
			
			stepSetting.buildStep(cnfManager,this);
		}

		System.out.println("======================\nSELECT FIELDS FOR SOCKET::");
		System.out.println(selectFieldsInAllSteps);
		
	}

	private void addInsertStep(){
	}

	/**
	 * Needs buildSteps to have run, since the select fields and merge-up stores are resolved
	 * there. Writes the merge-up store count and names before the bucket's output.
	 */
	public void writeResult(IResultBucket resBucket, OutputStream outputStream) throws IOException{
		

		DataOutputStream dos = new DataOutputStream(outputStream);
		
		//WRITE DEBUG VALUES ABOUT WHICH TABLES NEED TO JOIN AND MERGE UP		
		dos.writeInt(dsToMergeUp.size());
		for(DataStore ds : dsToMergeUp){
			Util.writeString(dos, ds.getName());
		}
		
		
		resBucket.write(dos,selectFieldsInAllSteps, aliases);
		
	}
	
	
	public void addSelectFields(HashSet<Field> selectFields)
	{
		selectFieldsInAllSteps.addAll(selectFields);
	}


	public void addDsToMergeUpSetting(HashSet<String> dsToMergeUpSetting) {
		// Keeps the given set itself; it takes effect only if called before buildSteps.
		this.dsToMergeUpSetting=dsToMergeUpSetting;
		
	}
	
	
	
	public HashSet<Field> getPrimaryKeys(){
		return pKeys;
	}
	
	public void addPrimaryKeysSetting(HashSet<String> primaryKeys) {
		// The set is kept as given and resolved only when buildSteps runs.
		this.pKeysSetting=primaryKeys;
	}
	
	public HashMap<String,ResultValueRowSource> getRowLevelSource(){
		return rowLevelSource;
	}

	public ResultBucketTransformer getResultLevelTransformer(){
		return rbt;
	}
	
	public void addResultLevelTransformer(ResultBucketTransformer rbt){
		this.rbt = rbt;
	}

}
