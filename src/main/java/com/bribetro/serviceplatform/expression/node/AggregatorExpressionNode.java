/*
 * Contract for expression nodes that aggregate. Their state lives in caller-supplied slate maps
 * keyed by the node itself, with one map per value type: object, int, float, double and boolean.
 * initSlate prepares the entries, and updateState folds in the variables from a VarContext.
 */
package com.bribetro.serviceplatform.expression.node;

import com.bribetro.serviceplatform.expression.VarContext;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Map;

public interface AggregatorExpressionNode extends ExpressionNode {
    void reset();
    
    void initSlate(Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean);
    
    void updateState(VarContext ctx, Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean);
}
