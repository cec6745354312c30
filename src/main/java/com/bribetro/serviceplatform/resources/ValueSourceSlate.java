/*
 * Groups per-field sets of distinct integer, string and float values, plus a per-field integer
 * count, in package-private fields.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;

import java.util.HashMap;
import java.util.HashSet;

class ValueSourceSlate {
    private HashMap<Field,HashSet<Integer>> intSlate;
    private HashMap<Field,HashSet<String>> stringSlate;
    private HashMap<Field,HashSet<Float>> floatSlate;
    private HashMap<Field,Integer> intCountSlate;
}
