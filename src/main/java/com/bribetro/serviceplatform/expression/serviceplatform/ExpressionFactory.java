/*
 * Turns expression text into an SPExpression. The parser builds a typed tree, and its type must
 * equal the requested one. The subclass chosen by that type then binds the tree's variables and
 * evaluates it. Lexer and parser failures both leave as ParseException, and a type mismatch is
 * refused before any variable binding starts.
 */
package com.bribetro.serviceplatform.expression.serviceplatform;

import com.bribetro.serviceplatform.expression.CustomFunctionNodeFactory;
import com.bribetro.serviceplatform.expression.ExpressionTree;
import com.bribetro.serviceplatform.expression.ValueSources;
import com.bribetro.serviceplatform.expression.parse.ExpressionParser;
import com.bribetro.serviceplatform.expression.parse.ParseException;
import com.bribetro.serviceplatform.expression.parse.TokenMgrError;
import com.bribetro.serviceplatform.request.Request;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.StringReader;
import java.util.Map;

public class ExpressionFactory {

	/**
	 * Parses text into an expression of the requested type; a text of another type is refused.
	 * functions gives the nodes of the custom functions ID(args) (without it, they are refused).
	 * Variables are bound through valueSources, then namedExprs, then index fields;
	 * externalValSources, srm and nodeFactory are held by the expression.
	 */
	public static SPExpression getExpressionFromString(String text, Request.FieldType type, ServerConfigurationManager srm, CustomFunctionNodeFactory functions, Map<String, Object2IntOpenHashMap<String>> externalValSources, Map<String, SPExpression> namedExprs, ValueSources valueSources, SPFunctionNodeFactory nodeFactory) throws Exception {
		ExpressionTree tree;
		try {
			tree = new ExpressionParser(new StringReader(text)).parse(functions);
		} catch (TokenMgrError e) {
			// A tokenizer error becomes a ParseException, so a caller that catches ParseException
			// covers both bad tokens and bad grammar.
			throw new ParseException(e.getMessage());
		}
		// Types must match exactly, with no widening: a tree of TYPE_FLOAT asked for as
		// TYPE_DOUBLE is refused, with the text in the message.
		if (tree.getType() != type) throw new ParseException("type mismatch: " + text + " is " + tree.getType() + ", not " + type);
		// Each case passes the five maps of valueSources in the order int, float, double, boolean,
		// string. valueSources itself must not be null, but SPExpression accepts a null map for
		// any single type.
		switch (type) {
		case TYPE_INT: return new IntSPExpression(tree, externalValSources, namedExprs, valueSources.ints, valueSources.floats, valueSources.doubles, valueSources.booleans, valueSources.strings, srm, nodeFactory);
		case TYPE_FLOAT: return new FloatSPExpression(tree, externalValSources, namedExprs, valueSources.ints, valueSources.floats, valueSources.doubles, valueSources.booleans, valueSources.strings, srm, nodeFactory);
		case TYPE_DOUBLE: return new DoubleSPExpression(tree, externalValSources, namedExprs, valueSources.ints, valueSources.floats, valueSources.doubles, valueSources.booleans, valueSources.strings, srm, nodeFactory);
		case TYPE_BOOLEAN: return new BooleanSPExpression(tree, externalValSources, namedExprs, valueSources.ints, valueSources.floats, valueSources.doubles, valueSources.booleans, valueSources.strings, srm, nodeFactory);
		// TYPE_STRING is reached through default.
		default: return new StringSPExpression(tree, externalValSources, namedExprs, valueSources.ints, valueSources.floats, valueSources.doubles, valueSources.booleans, valueSources.strings, srm, nodeFactory);
		}
	}
}
