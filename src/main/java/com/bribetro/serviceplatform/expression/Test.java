/*
 * Runs one expression through ExpressionFactory by hand. It parses a fixed string as an int
 * expression against empty value sources, then evaluates it.
 */
package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.fieldSource.BooleanValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.DoubleValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.FloatValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.IntValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.StringValueSource;
import com.bribetro.serviceplatform.expression.serviceplatform.ExpressionFactory;
import com.bribetro.serviceplatform.expression.serviceplatform.IntSPExpression;
import com.bribetro.serviceplatform.request.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Test {

    public static void main(String[] args) throws IOException {
        // All five maps stay empty, so no value source is registered under any field name.
        Map<String, IntValueSource> intValueSources = new HashMap<String, IntValueSource>();

        Map<String, FloatValueSource> floatValueSources = new HashMap<String, FloatValueSource>();
        Map<String, DoubleValueSource> doubleValueSources = new HashMap<String, DoubleValueSource>();
        Map<String, BooleanValueSource> booleanValueSources = new HashMap<String, BooleanValueSource>();
        Map<String, StringValueSource> stringValueSources = new HashMap<String, StringValueSource>();


        String stringExpr = "[int]Rp.www.www";
        try {
            // The cast assumes a TYPE_INT request yields an IntSPExpression. If it does not, the
            // ClassCastException is caught below like any parse error.
            IntSPExpression sp = (IntSPExpression) ExpressionFactory.getExpressionFromString(stringExpr, Request.FieldType.TYPE_INT, null, null, new HashMap<>(), new HashMap<>(), new ValueSources(intValueSources, floatValueSources, doubleValueSources, booleanValueSources, stringValueSources), null);
            // The argument 0 is passed straight to evaluate, and the result is discarded. The run
            // therefore shows only whether an exception occurs.
            sp.evaluate(0);
        } catch (Exception e) {
            // Exceptions are printed, not rethrown, so main ends normally even when parsing or
            // evaluation fails.
            e.printStackTrace();
        }

    }

}
