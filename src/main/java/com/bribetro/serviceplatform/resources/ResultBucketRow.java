/*
 * Maps fields to nested ResultBuckets, one bucket per field: adding a field again replaces its
 * bucket, and toString shows the map.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;

import java.util.HashMap;

class ResultBucketRow 
{
    private HashMap<Field, ResultBucket> row;

    public ResultBucketRow() 
    {
        this.row = new HashMap<Field, ResultBucket>();
    }

    public void addColumn(Field field, ResultBucket val) 
    {
        row.put(field, val);
    }

    @Override
    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(row.toString());
        return sb.toString();
    }
}
