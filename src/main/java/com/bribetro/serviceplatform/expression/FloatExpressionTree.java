/*
 * Float view of ExpressionTree: evaluate unboxes the root's per-document value and evaluateFinal
 * the value computed over the aggregators' folds.
 */
package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.Node;

import java.util.List;

/**
 * Tree of a [float] text.
 */
public class FloatExpressionTree extends ExpressionTree {

	FloatExpressionTree(Node root, List<String>[] vars, List<AggregatorExpressionNode> aggs) {
		super(root, vars, aggs);
	}

	public float evaluate() {
		return (Float) value();
	}

	public float evaluateFinal() {
		return (Float) valueFinal();
	}

	@Override
	public FloatExpressionTree clone() {
		// The nodes hold no state, so sharing them is enough; the base constructor gives the copy
		// new slates.
		return new FloatExpressionTree(root, vars, aggs);
	}
}
