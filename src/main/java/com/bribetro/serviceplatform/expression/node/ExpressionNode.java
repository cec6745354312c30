/*
 * An empty marker interface for expression nodes.
 */
package com.bribetro.serviceplatform.expression.node;

public interface ExpressionNode {
}
