/*
 * Contract for expression-tree nodes that produce a boolean. Both methods take five maps, one per
 * value kind (object, int, float, double, boolean), each keyed by AggregatorExpressionNode; only
 * evaluate also receives a VarContext.
 */
package com.bribetro.serviceplatform.expression.node.booleans;

import com.bribetro.serviceplatform.expression.VarContext;
import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.ExpressionNode;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Map;

public interface BooleanExpressionNode extends ExpressionNode{
	/**
	 * Evaluates against the current variable context together with the per-kind aggregator maps.
	 */
	public boolean evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals);
	/**
	 * Takes no VarContext, so the result can depend only on the values held in the aggregator
	 * maps.
	 */
	public boolean evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals);
}
