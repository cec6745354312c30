package com.bribetro.serviceplatform.resources;

/**
 * No methods. Every node of the value tree, leaf or composite, is typed by it.
 */
public interface Values {
    //this is the interface for all the values that are returned by service platform
    //This design incorporates the composite pattern. Each node is either a StringValues, RowValues, TableValues or ResValues
}
