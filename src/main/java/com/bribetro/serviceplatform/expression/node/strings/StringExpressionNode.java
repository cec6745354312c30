/*
 * Contract for expression-tree nodes that yield a String. Each method gets five maps keyed by
 * AggregatorExpressionNode, split into object, int, float, double and boolean values; evaluate
 * also gets a VarContext, evaluateFinal does not.
 */
package com.bribetro.serviceplatform.expression.node.strings;

import com.bribetro.serviceplatform.expression.VarContext;
import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.ExpressionNode;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Map;

public interface StringExpressionNode extends ExpressionNode{
	/**
	 * Builds the string from the variable context plus the aggregator maps.
	 */
	public String evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals);
	/**
	 * Has no VarContext, so the string can come only from the values held in the aggregator maps.
	 */
	public String evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals);
}
