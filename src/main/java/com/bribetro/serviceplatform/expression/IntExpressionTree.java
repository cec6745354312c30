/*
 * Int view of ExpressionTree: evaluate unboxes the root's per-document value and evaluateFinal the
 * value computed over the aggregators' folds.
 */
package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.Node;

import java.util.List;

/**
 * Tree of an [int] text.
 */
public class IntExpressionTree extends ExpressionTree {

	IntExpressionTree(Node root, List<String>[] vars, List<AggregatorExpressionNode> aggs) {
		super(root, vars, aggs);
	}

	public int evaluate() {
		return (Integer) value();
	}

	public int evaluateFinal() {
		return (Integer) valueFinal();
	}

	@Override
	public IntExpressionTree clone() {
		// The copy shares the nodes and lists, but the base constructor gives it a new VarContext
		// and new slates.
		return new IntExpressionTree(root, vars, aggs);
	}
}
