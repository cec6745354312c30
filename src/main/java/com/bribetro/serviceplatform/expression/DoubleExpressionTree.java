/*
 * Double view of ExpressionTree: evaluate unboxes the root's per-document value and evaluateFinal
 * the value computed over the aggregators' folds.
 */
package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.Node;

import java.util.List;

/**
 * Tree of a [double] text.
 */
public class DoubleExpressionTree extends ExpressionTree {

	DoubleExpressionTree(Node root, List<String>[] vars, List<AggregatorExpressionNode> aggs) {
		super(root, vars, aggs);
	}

	public double evaluate() {
		return (Double) value();
	}

	public double evaluateFinal() {
		return (Double) valueFinal();
	}

	@Override
	public DoubleExpressionTree clone() {
		// Shares root, vars and aggs, while the base constructor builds a new VarContext and new
		// slates for the copy.
		return new DoubleExpressionTree(root, vars, aggs);
	}
}
