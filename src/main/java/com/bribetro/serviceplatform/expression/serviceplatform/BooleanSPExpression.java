/*
 * Boolean-valued expression bound to search documents: it holds a BooleanExpressionTree, and each
 * evaluate call first has setVals load one document's values into that tree, then evaluates the
 * tree with no arguments. evaluateFinal skips the loading step and evaluates only what the tree
 * already holds. Copies made through clone get their own tree, so per-document values loaded into
 * one copy don't show in another.
 */
package com.bribetro.serviceplatform.expression.serviceplatform;

import com.bribetro.serviceplatform.expression.BooleanExpressionTree;
import com.bribetro.serviceplatform.expression.ExpressionTree;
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

public class BooleanSPExpression extends SPExpression{

	BooleanExpressionTree expr;

	public BooleanSPExpression(ExpressionTree exprTree, Map<String,Object2IntOpenHashMap<String>> externalValSources,
			Map<String, SPExpression> namedExprs, Map<String, IntValueSource> intValueSources, Map<String, FloatValueSource> floatValueSources, Map<String, DoubleValueSource> doubleValueSources, Map<String, BooleanValueSource> booleanValueSources, Map<String, StringValueSource> stringValueSources, ServerConfigurationManager srm, SPFunctionNodeFactory nodeFactory) throws Exception {
		super(exprTree.getIntVariables(), exprTree.getFloatVariables(), exprTree.getDoubleVariables(), exprTree.getBooleanVariables(), exprTree.getStringVariables(), externalValSources, namedExprs, intValueSources, floatValueSources, doubleValueSources, stringValueSources, booleanValueSources, srm, nodeFactory);
		// The cast runs after the superclass constructor, so a tree of another type fails with
		// ClassCastException only once that setup is done.
		expr = (BooleanExpressionTree) exprTree;
	}

	@Override
	public SPExpression clone() {
		return new BooleanSPExpression(this);
	}

	public BooleanSPExpression(BooleanSPExpression luExpr){
		super(luExpr);
		// Cloning the tree rather than sharing it keeps values loaded by setVals private to this
		// copy.
		expr = luExpr.expr.clone();
	}

	@Override
	public ExpressionTree getExpressionTree(){
		return expr;
	}

	public boolean evaluate(int doc) throws IOException{
		setVals(doc, expr);
		return expr.evaluate();
	}

	/**
	 * Reads values from a stored Document instead of a doc id, and declares NumberFormatException
	 * rather than IOException.
	 */
	public boolean evaluate(Document doc) throws NumberFormatException
	{
		setVals(doc, expr);
		return expr.evaluate();
	}

	public boolean evaluateFinal(){
		return expr.evaluateFinal();
	}

	@Override
	public Request.FieldType getType() {
		return Request.FieldType.TYPE_BOOLEAN;
	}

}
