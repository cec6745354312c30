/*
 * Contract for expression-tree nodes that yield a double. Each method receives five maps keyed by
 * AggregatorExpressionNode, split by value kind (object, int, float, double, boolean); evaluate
 * additionally gets a VarContext, evaluateFinal does not.
 */
package com.bribetro.serviceplatform.expression.node.doubles;

import com.bribetro.serviceplatform.expression.VarContext;
import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.ExpressionNode;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Map;

public interface DoubleExpressionNode extends ExpressionNode{
	/**
	 * Computes the double from the variable context plus the aggregator maps.
	 */
	public double evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals);
	/**
	 * With no VarContext, the result can rest only on the values held in the five aggregator maps.
	 */
	public double evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals);
}
