/*
 * Boolean view of ExpressionTree: evaluate unboxes the root's per-document value and evaluateFinal
 * the value over the aggregators' folds.
 */
package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.Node;

import java.util.List;

/**
 * Tree of a [bool] text.
 */
public class BooleanExpressionTree extends ExpressionTree {

	BooleanExpressionTree(Node root, List<String>[] vars, List<AggregatorExpressionNode> aggs) {
		super(root, vars, aggs);
	}

	public boolean evaluate() {
		return (Boolean) value();
	}

	public boolean evaluateFinal() {
		return (Boolean) valueFinal();
	}

	@Override
	public BooleanExpressionTree clone() {
		// The clone shares the stateless nodes, but the base constructor gives it its own
		// VarContext and new slates.
		return new BooleanExpressionTree(root, vars, aggs);
	}
}
