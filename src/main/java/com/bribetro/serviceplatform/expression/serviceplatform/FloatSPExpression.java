/*
 * Evaluates a float-typed tree for one document at a time. The superclass binds each variable
 * once, and each evaluate call first writes that document's values into the tree's VarContext,
 * then evaluates. The int overload reads index values and needs setNextReader for the current
 * reader; the Document overload reads stored fields and needs no reader.
 */
package com.bribetro.serviceplatform.expression.serviceplatform;

import com.bribetro.serviceplatform.expression.FloatExpressionTree;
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

/**
 * Expression whose tree yields a float. The superclass binds the tree's variables to value
 * sources, and this class evaluates the tree per document.
 */
public class FloatSPExpression extends SPExpression{

	/**
	 * The tree object the constructor got, held as a FloatExpressionTree; setVals writes its
	 * variables into this tree's VarContext.
	 */
	FloatExpressionTree expr;

	public FloatSPExpression(ExpressionTree exprTree, 
			Map<String,Object2IntOpenHashMap<String>> externalValSources,
			Map<String, SPExpression> namedExprs, Map<String, IntValueSource> intValueSources, Map<String, FloatValueSource> floatValueSources, Map<String, DoubleValueSource> doubleValueSources, Map<String, BooleanValueSource> booleanValueSources, Map<String, StringValueSource> stringValueSources, ServerConfigurationManager srm, SPFunctionNodeFactory nodeFactory) throws Exception {
		super(exprTree.getIntVariables(), exprTree.getFloatVariables(), exprTree.getDoubleVariables(), exprTree.getBooleanVariables(), exprTree.getStringVariables(), externalValSources, namedExprs, intValueSources, floatValueSources, doubleValueSources, stringValueSources, booleanValueSources, srm, nodeFactory);
		// Fails with ClassCastException when exprTree is not a FloatExpressionTree.
		expr = (FloatExpressionTree) exprTree;
	}

	@Override
	public SPExpression clone() {
		return new FloatSPExpression(this);
	}

	/**
	 * Takes over luExpr's bindings but clones its tree, so variable writes on the copy land in a
	 * different tree object.
	 */
	public FloatSPExpression(FloatSPExpression luExpr){
		super(luExpr);
		expr = luExpr.expr.clone();
	}

	@Override
	public ExpressionTree getExpressionTree(){
		return expr;
	}

	/**
	 * doc indexes the FieldCache arrays of the current reader; a field variable read before
	 * setNextReader raises IOException.
	 */
	public float evaluate(int doc) throws IOException{
		setVals(doc, expr);
		return expr.evaluate();
	}

	/**
	 * A missing or unparseable stored number raises NumberFormatException before the tree is
	 * evaluated.
	 */
	public float evaluate(Document doc) throws NumberFormatException{
		setVals(doc, expr);
		return expr.evaluate();
	}

	/**
	 * Sets no variables before calling the tree.
	 */
	public float evaluateFinal(){
		return expr.evaluateFinal();
	}

	@Override
	public Request.FieldType getType() {
		return Request.FieldType.TYPE_FLOAT;
	}
}
