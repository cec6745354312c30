/*
 * Lets callers supply boolean expression nodes for named functions, given the function name and
 * its already-built argument nodes. Any failure is thrown as a plain Exception.
 */
package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.node.ExpressionNode;
import com.bribetro.serviceplatform.expression.node.booleans.BooleanExpressionNode;

import java.util.List;

public interface CustomFunctionNodeFactory {
    BooleanExpressionNode getBooleanNode(String functionName, List<ExpressionNode> arguments) throws Exception;
}
