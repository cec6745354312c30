/*
 * String view of ExpressionTree: evaluate casts the root's per-document value and evaluateFinal
 * the value computed over the aggregators' folds.
 */
package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.Node;

import java.util.List;

/**
 * Tree of a [string] text.
 */
public class StringExpressionTree extends ExpressionTree {

	StringExpressionTree(Node root, List<String>[] vars, List<AggregatorExpressionNode> aggs) {
		super(root, vars, aggs);
	}

	public String evaluate() {
		return (String) value();
	}

	public String evaluateFinal() {
		return (String) valueFinal();
	}

	@Override
	public StringExpressionTree clone() {
		// Shares the stateless nodes, while the base constructor gives the clone its own
		// VarContext and new slates.
		return new StringExpressionTree(root, vars, aggs);
	}
}
