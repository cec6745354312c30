/*
 * Settings of one configured query step: its order, type, query text, driver and data store names,
 * the fields it refers to, the fields it ignores and its external value sources. Most settings
 * exist twice, as a name string taken from configuration and as a resolved object (DataStore,
 * Field, field set) stored by a separate setter. Code that resolves the names must call those
 * setters before the resolved getters are used.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataDriver;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HardCodedQuerySetting 
{
    private             int     		order;
    private             String  		type;
    private             String 			query;
    private             DataDriver      driver;
    private             String			driverName;
    private				String			dsName;
    /**
     * Null until setDs is called.
     */
    private				DataStore		ds;

	public DataStore getDataStore()
	{
		return ds;
	}

	public void setDs(DataStore ds)
	{
		this.ds = ds;
	}
	
	public String getDsName()
	{
		return dsName;
	}

	public void setDsName(String dsName)
	{
		this.dsName = dsName;
	}

	private				String			ignoreFields;
    private             Map<Field,Field>  	refers=new HashMap<Field,Field>();
    private				String			referer, referee;
    /**
     * Keyed by string; the map is created here, so the getter returns non-null unless the setter
     * passes null.
     */
    HashMap<String, Field> externalValueSources=new HashMap<String, Field>();// need to know the metadata id and external value field 
    private Field refererField, refereeField;
    /**
     * Defaults to false, so the query is not ignored unless SetIgnoreQuery(true) is called.
     */
    private boolean ignoreQuery;
    /**
     * Starts empty, so getIgnoreFields returns an empty set rather than null until setIgnoreFields
     * replaces it.
     */
    private HashSet<Field> ignoreFieldSet=new HashSet<Field>();

    /**
     * Only the name-based settings are taken here; ds, refererField, refereeField and the ignore
     * set stay unresolved.
     */
    public HardCodedQuerySetting(int order, String type, String query, String driverName, String dataStoreName) 
    {
        this.order		= order;
        this.type		= type;
        this.query		= query;
        this.driverName	= driverName;
        this.dsName		= dataStoreName;
    }

    public int getOrder() 
    {
        return order;
    }

    public void setOrder(int order) 
    {
        this.order = order;
    }

    public String getType() 
    {
        return type;
    }

    public void setType(String type) 
    {
        this.type = type;
    }

    public String getQuery() 
    {
        return query;
    }

    public void setQuery(String query) 
    {
        this.query = query;
    }

    public String getDriverName() 
    {
        return driverName;
    }

    public void setDriverName(String driverName) 
    {
        this.driverName = driverName;
    }

    /**
     * The driver is taken from the resolved data store, not from driverName; if setDs was never
     * called, ds is null and this throws NullPointerException.
     */
    public DataDriver getDriver()
    {
        return ds.getDriver();
    }

    /**
     * Returns the live map, so callers' changes affect this setting.
     */
    public HashMap<String, Field> getExternalValueSources() 
    {
        return externalValueSources;
    }

    public void setExternalValueSources(HashMap<String, Field> externalValueSources) 
    {
        this.externalValueSources = externalValueSources;
    }

    /**
     * Returns the raw ignore-field string; the resolved fields are in getIgnoreFields.
     */
    public String getIgnoreFieldsName() 
    {
        return ignoreFields;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Field> getIgnoreFields() 
    {
        return ignoreFieldSet;
    }

    /**
     * Stores only the name; the matching Field is stored by setReferer.
     */
    public void setRefererName(String fieldName)
    {
        referer = fieldName;
    }
    
    public void setReferenceName(String fieldName)
    {
        referee = fieldName;
    }
    
    public void setReferer(Field field)
    {
        refererField = field;
    }
    
    /**
     * Pairs with setReferenceName, which stores only the name.
     */
    public void setReference(Field field)
    {
        refereeField = field;
    }
    
    public Field getReference()
    {
        return refereeField;
    }
    
    public Field getReferer()
    {
        return refererField;
    }

    public String getRefererName()
    {
        return referer;
    }

    public String getReferenceName()
    {
        return referee;
    }

    public void setIgnoreFieldsName(String ignoreFields) 
    {
        this.ignoreFields = ignoreFields;
    }

    public void SetIgnoreQuery(boolean ignoreQuery) 
    {
        this.ignoreQuery = ignoreQuery;
    }

    public boolean ignoreQuery()
    {
        return this.ignoreQuery;
    }

    public void setIgnoreFields(HashSet<Field> ignoreFieldSet) 
    {
        this.ignoreFieldSet = ignoreFieldSet;
    }
}
