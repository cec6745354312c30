/*
 * Holds an ordered list of cases, each pairing a boolean expression node with a result of type T,
 * and picks results the way a switch does. evaluate tests conditions against a VarContext plus the
 * aggregator slates, while evaluateFinal tests them with only the slates. Both walk the cases in
 * add order, return the value of the first condition that holds, and return null when none does.
 */
package com.bribetro.serviceplatform.expression.node;

import com.bribetro.serviceplatform.expression.VarContext;
import com.bribetro.serviceplatform.expression.node.booleans.BooleanExpressionNode;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SwitchList<T> {
    /**
     * Order matters: the list's insertion order is the priority of the cases.
     */
    private ArrayList<SwitchNode> switchArray;

    public SwitchList() {
        this.switchArray = new ArrayList<SwitchNode>();
    }

    /**
     * Appends a case without any check, so a repeated condition is allowed, but cases added
     * earlier are tested first.
     */
    public void add(BooleanExpressionNode booleanExpression, T value) {
        SwitchNode sn = new SwitchNode();
        sn.booleanExpression = booleanExpression;
        sn.value = value;
        switchArray.add(sn);
    }

    /**
     * Returns the backing list's iterator directly, in add order, so its remove changes this list.
     */
    public Iterator<SwitchNode> iterator() {
        return switchArray.iterator();
    }

    /**
     * One case: its condition and the value returned when that condition holds. As an inner class,
     * it shares the enclosing list's T.
     */
    public class SwitchNode {
        private BooleanExpressionNode booleanExpression;
        private T value;

        /**
         * Tests this case's condition with the current context and slates.
         */
        public boolean evaluateCase(VarContext ctx, Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean) {
            return booleanExpression.evaluate(ctx, slateObject, slateInt, slateFloat, slateDouble, slateBoolean);
        }

        /**
         * Tests this case with the condition's final evaluation, which gets only the slates and no
         * context.
         */
        public boolean evaluateFinalCase(Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean) {
            return booleanExpression.evaluateFinal(slateObject, slateInt, slateFloat, slateDouble, slateBoolean);
        }

        public T getT() {
            return this.value;
        }
    }

    /**
     * Stops at the first true condition, so later conditions are not evaluated. For example, cases
     * (x>5 → "high") and (true → "any") give "high" for x=7 and "any" for x=3.
     */
    public T evaluate(VarContext ctx, Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean) {
        Iterator<SwitchNode> iter = switchArray.iterator();
        SwitchNode sn = null;
        while(iter.hasNext()) {
            sn = iter.next();
            if(sn.evaluateCase(ctx, slateObject, slateInt, slateFloat, slateDouble, slateBoolean)) {
                return sn.getT();
            }
        }
        // An empty list, or a list where no condition holds, yields null.
        return null;
    }

    /**
     * Same first-match order as evaluate, but each case uses evaluateFinalCase, and an empty list
     * or no match returns null.
     */
    public T evaluateFinal(Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean) {
        Iterator<SwitchNode> iter = switchArray.iterator();
        SwitchNode sn = null;
        while(iter.hasNext()) {
            sn = iter.next();
            if(sn.evaluateFinalCase(slateObject, slateInt, slateFloat, slateDouble, slateBoolean)) {
                return sn.getT();
            }
        }
        return null;
    }
}
