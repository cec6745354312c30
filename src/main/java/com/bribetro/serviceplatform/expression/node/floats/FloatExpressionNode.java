/*
 * Contract for expression-tree nodes that yield a float. Both methods take the same five maps
 * keyed by AggregatorExpressionNode, one per value kind (object, int, float, double, boolean); a
 * VarContext is passed only to evaluate.
 */
package com.bribetro.serviceplatform.expression.node.floats;

import com.bribetro.serviceplatform.expression.VarContext;
import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.ExpressionNode;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Map;

public interface FloatExpressionNode extends ExpressionNode{
	/**
	 * Computes the float from the variable context plus the aggregator maps.
	 */
	public float evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals);
	/**
	 * Receives no VarContext, so only the values held in the aggregator maps can feed the result.
	 */
	public float evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals);
}
