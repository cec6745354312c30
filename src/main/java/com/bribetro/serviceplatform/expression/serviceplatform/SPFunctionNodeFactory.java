/*
 * Supplies custom function nodes while expressions are built, and exposes two lists of boolean
 * value sources, one eager and one lazy. No custom boolean function is recognised, because
 * getBooleanNode returns null for every name and parameter list.
 */
package com.bribetro.serviceplatform.expression.serviceplatform;

import com.bribetro.serviceplatform.expression.CustomFunctionNodeFactory;
import com.bribetro.serviceplatform.expression.fieldSource.BooleanValueSource;
import com.bribetro.serviceplatform.expression.node.ExpressionNode;
import com.bribetro.serviceplatform.expression.node.booleans.BooleanExpressionNode;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SPFunctionNodeFactory implements CustomFunctionNodeFactory {
	
	private ServerConfigurationManager srm;
	
	private List<BooleanValueSource> booleanValueSources = new LinkedList<BooleanValueSource>();
	private List<BooleanValueSource> booleanLazyValueSources = new LinkedList<BooleanValueSource>();
	
	private Map<String,BooleanValueSource> thisSources = new HashMap<String, BooleanValueSource>();
	
	
	public SPFunctionNodeFactory(ServerConfigurationManager srm){
		this.srm = srm;
	}

	@Override
	public BooleanExpressionNode getBooleanNode(String funcname,List<ExpressionNode> params) throws Exception {
		return null;
	}

	/**
	 * Returns the list object itself, so anything a caller adds is seen by every other holder of
	 * this factory.
	 */
	public List<BooleanValueSource> getBooleanValueSources() {
		return booleanValueSources;
	}

	/**
	 * Also returns the live list, not a copy.
	 */
	public List<BooleanValueSource> getLazyBooleanValueSources() {
		return booleanLazyValueSources;
	}

}
