/*
 * Wraps an integer expression tree so it can be evaluated for a search hit by doc id or for a
 * stored Lucene document. Each evaluate call first has the base class load the tree's variable
 * values for that document through setVals, then asks the tree for its int result. The tree
 * therefore carries per-document state between those two steps, which is why copies get their own
 * tree.
 */
package com.bribetro.serviceplatform.expression.serviceplatform;

import com.bribetro.serviceplatform.expression.ExpressionTree;
import com.bribetro.serviceplatform.expression.IntExpressionTree;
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

public class IntSPExpression extends SPExpression {
	IntExpressionTree expr;
	
	public IntSPExpression(ExpressionTree exprTree, Map<String, Object2IntOpenHashMap<String>> externalValSources, Map<String, SPExpression> namedExprs, Map<String, IntValueSource> intValueSources, Map<String, FloatValueSource> floatValueSources, Map<String, DoubleValueSource> doubleValueSources, Map<String, BooleanValueSource> booleanValueSources, Map<String, StringValueSource> stringValueSources, ServerConfigurationManager srm, SPFunctionNodeFactory nodeFactory) throws Exception{
		// The variable lists given to the base class are read from the tree before the cast below.
		// The argument order passes string sources ahead of boolean ones.
		super(exprTree.getIntVariables(),exprTree.getFloatVariables(),exprTree.getDoubleVariables(),exprTree.getBooleanVariables(),exprTree.getStringVariables(),externalValSources,namedExprs,intValueSources,floatValueSources,doubleValueSources,stringValueSources,booleanValueSources,srm,nodeFactory);
		// Throws ClassCastException if the tree is not an IntExpressionTree, after the base
		// constructor has already run.
		expr = (IntExpressionTree)exprTree;		
	}
	
	@Override
	public SPExpression clone(){
		return new IntSPExpression(this);
	}

	public IntSPExpression(IntSPExpression luExpr){
		super(luExpr);
		// The tree is cloned so this copy and the source never share the values that setVals
		// writes into it.
		expr = luExpr.expr.clone();
	}
	
	@Override
	public ExpressionTree getExpressionTree() {
		return expr;
	}
	
	/**
	 * Loads the values for this doc id into the tree, then evaluates it. An IOException from
	 * reading the values stops evaluation.
	 */
	public int evaluate(int doc) throws IOException{
		setVals(doc, expr);
		return expr.evaluate();
	}
	
	public int evaluate(Document doc) throws NumberFormatException{
		setVals(doc, expr);
		return expr.evaluate();
	}
	
	/**
	 * Skips setVals and works from whatever state the tree already holds.
	 */
	public int evaluateFinal(){
		return expr.evaluateFinal();
	}

	@Override
	public Request.FieldType getType() {
		return Request.FieldType.TYPE_INT;
	}

}
