/*
 * Static factory for the Values composite: each overload wraps its argument one level up, from a
 * string leaf to a row value keyed by field, a table of rows, and finally a result tied to a
 * DataStore.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;

public class ValuesFactory {
    public static Values createValue(String val){
        return new StringValues(val);
    }
    public static Values createValue(Field field,Values val){
        return new RowValues(field, val);
    }
    public static Values createValue(RowValues val){
        return new TableValues(val);
    }
    public static Values createValue(DataStore ds,TableValues val){
        return new ResValues(ds, val);
    }
    public static void main(){
        Values val = ValuesFactory.createValue("rrrrrrrrrr");
        val = ValuesFactory.createValue((Field) null, val);
    }
}
