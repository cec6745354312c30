/*
 * Carries a planned query as built by ServerConfigurationManager.buildStrategy: the fields to
 * select per data store, the where links, and the user's query.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.query.Query;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Query Trnaformation according to Configuration
 */
public class Strategy {

    /**
     * Data store to the fields selected from it, in the order the stores were reached.
     */
    private LinkedHashMap<DataStore, HashSet<Field>> selects = null;
    /**
     * Per data store, each destination field mapped to the source field its value is fetched from.
     */
    private LinkedHashMap<DataStore, HashMap<Field, Field>> whereCluase = null;
    private Query userQuery = null;

    public Strategy(LinkedHashMap<DataStore, HashSet<Field>> selects, LinkedHashMap<DataStore, HashMap<Field, Field>> whereCluase, Query userQuery) {
        super();
        this.selects = selects;
        this.whereCluase = whereCluase;
        this.userQuery = userQuery;

    }

    public void excecute(HashMap<Field, Set<String>> slate) throws SQLException {
    }

    public void excecute2(ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate) throws SQLException {
    }
}
