/*
 * Wraps a string expression tree so it can be evaluated for a search hit by doc id or for a stored
 * Lucene document. Each evaluate call has the base class write that document's variable values
 * into the tree through setVals, then reads the tree's String result. Because the values live in
 * the tree between those steps, each clone gets its own copy of the tree.
 */
package com.bribetro.serviceplatform.expression.serviceplatform;

import com.bribetro.serviceplatform.expression.ExpressionTree;
import com.bribetro.serviceplatform.expression.StringExpressionTree;
import com.bribetro.serviceplatform.expression.fieldSource.BooleanValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.DoubleValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.FloatValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.IntValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.StringValueSource;
import com.bribetro.serviceplatform.request.Request;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.document.Document;

public class StringSPExpression extends SPExpression {
	StringExpressionTree expr;
	
	public StringSPExpression(ExpressionTree exprTree, Map<String, Object2IntOpenHashMap<String>> externalValSources, Map<String, SPExpression> namedExprs, Map<String, IntValueSource> intValueSources, Map<String, FloatValueSource> floatValueSources, Map<String, DoubleValueSource> doubleValueSources, Map<String, BooleanValueSource> booleanValueSources, Map<String, StringValueSource> stringValueSources, ServerConfigurationManager srm, SPFunctionNodeFactory nodeFactory) throws Exception{
		// The variable lists come from the tree before it is cast, and string sources are passed
		// ahead of boolean ones in this argument order.
		super(exprTree.getIntVariables(),exprTree.getFloatVariables(),exprTree.getDoubleVariables(),exprTree.getBooleanVariables(),exprTree.getStringVariables(),externalValSources,namedExprs,intValueSources,floatValueSources,doubleValueSources,stringValueSources,booleanValueSources,srm,nodeFactory);
		// Throws ClassCastException if the tree is not a StringExpressionTree, after the base
		// constructor has already run.
		expr = (StringExpressionTree) exprTree;		
	}
	
	@Override
	public SPExpression clone(){
		return new StringSPExpression(this);
	}

	public StringSPExpression(StringSPExpression luExpr){
		super(luExpr);
		// Cloning the tree keeps values set on one copy from leaking into the other.
		expr = luExpr.expr.clone();
	}
	
	@Override
	public ExpressionTree getExpressionTree() {
		return expr;
	}
	
	/**
	 * Loads the values for this doc id into the tree, then evaluates it. StringExpressionCollector
	 * calls this once per collected hit.
	 */
	public String evaluate(int doc) throws IOException{
		setVals(doc, expr);
		return expr.evaluate();
	}
	
	public String evaluate(Document doc) throws NumberFormatException{
		setVals(doc, expr);
		return expr.evaluate();
	}
	
	/**
	 * Skips setVals and works from the state the tree already holds.
	 */
	public String evaluateFinal(){
		return expr.evaluateFinal();
	}

	@Override
	public Request.FieldType getType() {
		return Request.FieldType.TYPE_STRING;
	}

}
