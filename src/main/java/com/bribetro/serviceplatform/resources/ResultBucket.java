/*
 * Collects query results per data store and moves them to and from a binary form. write emits an
 * int store count, then for each store a "driver.store" string, an int row count and each value
 * row. buildResultFromBinary reads that layout back. It resolves driver and store through the
 * configuration manager, rebuilds cells as StringValues, recurses into nested buckets and records
 * every value in the slate. Callers step through rows in order: startIterator, nextDataStore,
 * startDSIterator, then nextRow and getRow, with an optional discardCurrentRow.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataDriver;
import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.values.StringValue;
import com.bribetro.serviceplatform.util.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Result object returned after executing queries on data sources; rows are
 * grouped per data store.
 */

public class ResultBucket extends IResultBucket
{
    /**
     * Value rows per store; HashMap, so the order of stores in print, toString and write is
     * unspecified.
     */
    private HashMap<DataStore, Vector<ResultValueRow>> res;
    /**
     * Filled only by the ResultBucketRow overload of addRow; print, toString and write read res
     * alone.
     */
    private HashMap<DataStore, Vector<ResultBucketRow>> nextlevelRes;
    /**
     * Set by startIterator; the store-level methods throw NullPointerException if called before
     * it.
     */
    private Iterator<DataStore> iterRes;
    private Iterator<ResultValueRow> iterDS;
    /**
     * Store last returned by nextDataStore, or null after the last store; startDSIterator iterates
     * this store's rows.
     */
    private DataStore currDs;

    public ResultBucket() 
    {
        this.res = new HashMap<DataStore, Vector<ResultValueRow>>();
        this.nextlevelRes = new HashMap<DataStore, Vector<ResultBucketRow>>();
    }

    public void addRow(DataStore ds, ResultValueRow resultValueRow) 
    {
    	// Lets a row subclass act on itself before it is stored; the base ResultValueRow.process
    	// does nothing.
    	resultValueRow.process();
        // The vector for a store is created on its first row, so every key in res has at least one
        // row.
        if (!res.containsKey(ds)) 
        {
            res.put(ds, new Vector<ResultValueRow>());
        }
        res.get(ds).add(resultValueRow);
    }

    public void addRow(DataStore ds, ResultBucketRow resultBucketRow) 
    {
        if (!nextlevelRes.containsKey(ds)) 
        {
            nextlevelRes.put(ds, new Vector<ResultBucketRow>());
        }
        nextlevelRes.get(ds).add(resultBucketRow);
    }

    public void print(int level) 
    {
        String tabs = Util.buildTabbedString(level);
        for (DataStore ds : res.keySet()) 
        {
            System.out.println(tabs + "[table:" + ds.getName() + "]");
            int i = 0;
            for (ResultValueRow resultValueRow : res.get(ds)) 
            {
                System.out.println(Util.buildTabbedString(level + 2) + "row[" + i + "]=>");
                resultValueRow.print(level + 2);
                i++;
            }
        }
    }

    @Override
    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Result:\n");
        for (DataStore ds : res.keySet())
        {
            sb.append("\t" + ds.getName() + "\n");
            sb.append("\t\tRows:\n");
            Vector<ResultValueRow> vect = res.get(ds);
            sb.append(" \t\t" + vect + "\n");
        }
        return sb.toString();
    }

    /**
     * Sample run that builds two tables, adds value rows and a nested bucket row, and prints the
     * result. With a null slate, addToSlate records nothing. valRow is added to both res and res1.
     */
    public static void main(String[] args) 
    {
        ResultBucket res = new ResultBucket();
        DataStore ds1 = new DataStore("table1");
        HashMap<String, Field> fields = new HashMap<String, Field>();
        fields.put("f11", new Field("f11", "STRING"));
        fields.put("f12", new Field("f12", "STRING"));
        fields.put("f13", new Field("f13", "STRING"));
        ds1.setFields(fields);

        DataStore ds2 = new DataStore("table2");
        HashMap<String, Field> fields2 = new HashMap<String, Field>();
        fields2.put("f21", new Field("f21", "STRING"));
        fields2.put("f22", new Field("f22", "STRING"));
        fields2.put("f23", new Field("f23", "STRING"));
        ds2.setFields(fields2);

        ResultValueRow valRow = new ResultValueRow();
        valRow.addColumn(fields.get("f11"), new StringValue("1"), null);
        valRow.addColumn(fields.get("f12"), new StringValue("2"), null);
        res.addRow(ds1, valRow);

        ResultValueRow valRow2 = new ResultValueRow();
        valRow2.addColumn(fields2.get("f21"), new StringValue("1"), null);
        valRow2.addColumn(fields2.get("f22"), new StringValue("2"), null);
        valRow2.addColumn(fields2.get("f23"), new StringValue("2"), null);
        res.addRow(ds2, valRow2);

        ResultBucket res1 = new ResultBucket();
        res1.addRow(ds1, valRow);

        ResultBucketRow valBucketRow = new ResultBucketRow();
        valBucketRow.addColumn(fields.get("f13"), res1);
        res.addRow(ds1, valBucketRow);

        System.out.println(res);

    }

    @Override
    public void write(DataOutputStream os, HashSet<Field> selectFieldsInAllSteps, HashMap<Field, String> aliases) throws IOException 
    {
    	// The store count is written first so the reader knows how many "driver.store" blocks
    	// follow.
    	os.writeInt(res.size());
    	for (DataStore ds : res.keySet()) 
        {
        	// The reader splits this key on '.' and keeps parts 0 and 1, so a driver "d" with
        	// store "t" gives "d.t"; a dot inside either name would shift the parts.
        	Util.writeString(os, ds.getDriver().getName()+"."+ds.getName());
        	os.writeInt(res.get(ds).size());
            int i = 0;
            for (ResultValueRow resultValueRow : res.get(ds)) 
            {
            	resultValueRow.write(os, selectFieldsInAllSteps, aliases);
                i++;
            }
        }
    }

    public static void buildResultFromBinary(byte[] data, ResultBucket resBucket,
            HashMap<Field, HashMap<String, CellTuple>> slate, ServerConfigurationManager serverConfigurationManager)
            throws IOException 
    {
        // Wraps the bytes and reads them with the stream overload, which does the actual decoding.
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        buildResultFromBinary(dis, resBucket, slate, serverConfigurationManager);
    }

    public static void buildResultFromBinary(DataInputStream dis, ResultBucket resBucket,
            HashMap<Field, HashMap<String, CellTuple>> slate, ServerConfigurationManager serverConfigurationManager)
            throws IOException 
    {
        // Mirrors write: store count, then per store its key, row count and rows; each row starts
        // with an int cell count.
        int dsCnt = dis.readInt();
        for (int i = 0; i < dsCnt; i++) 
        {
            String dsName = Util.readString(dis);
            String[] arr = dsName.split("\\.");
            String driverName = arr[0];
            dsName = arr[1];
            DataDriver driver = serverConfigurationManager.getDriver(driverName);
            DataStore ds = driver.getDataStore(dsName);
            int rowCnt = dis.readInt();
            for (int j = 0; j < rowCnt; j++) 
            {
                ResultValueRow valRow = new ResultValueRow();
                int fieldCnt = dis.readInt();
                // Rejects a negative count before it can be used to size the row.
                if (fieldCnt < 0)
                {
                    throw new IOException("Invalid field count: " + fieldCnt);
                }
                for (int k = 0; k < fieldCnt; k++) 
                {
                    CellTuple cell = null;
                    byte flag = dis.readByte();
                    // Flag 1 means a value is present: the alias name and value string are read,
                    // and the field is found or created in the store under that name. The value is
                    // always rebuilt as a StringValue.
                    if (flag == 1)
                    {
                        String fname = Util.readString(dis);
                        String fvalue = Util.readString(dis);
                        Field field = ds.getFieldEnsureExists(fname);
                        cell = new CellTuple(field, new StringValue(fvalue));
                    }
                    byte resFlag = dis.readByte();
                    // The nested bucket is read from the same stream by recursion. If no value was
                    // present, an empty cell is created to carry it; addToSlate then skips that
                    // cell because its value is null.
                    if (resFlag == 1) 
                    {
                        if (cell == null) 
                        {
                            cell = new CellTuple();
                        }
                        ResultBucket refBucket = new ResultBucket();
                        buildResultFromBinary(dis, refBucket, slate, serverConfigurationManager);
                        cell.setReferredByResult(refBucket);
                    }
                    // The row grows by one slot before each setElementAt, so index k is always in
                    // range. When both flags are 0, cell stays null and the slot is left null. For
                    // example, a count of 2 with flags 0,0 then 1,0 gives a null slot 0 and a
                    // filled slot 1.
                    valRow.setRowSize(k + 1);
                    valRow.addColumn(cell, k, slate);
                }
                // addRow also calls process on the rebuilt row.
                resBucket.addRow(ds, valRow);
            }
        }
    }

    /**
     * Clears currDs at the end, so a later startDSIterator throws instead of reusing the last
     * store.
     */
    public DataStore nextDataStore() 
    {
        if (iterRes.hasNext()) 
        {
            return currDs=iterRes.next();
        }
        currDs=null;
        return null;
    }

    /**
     * Advances the same iterator as nextDataStore but does not update currDs, so startDSIterator
     * still uses the previous store.
     */
    public DataStore getDataStore()
    {
    	return iterRes.next();
    }
    
    /**
     * Call only after nextRow returned true; otherwise the underlying iterator throws
     * NoSuchElementException.
     */
    public ResultValueRow getRow()
    {
    	return iterDS.next();
    }
    
    /**
     * Only checks for another row; getRow is what advances.
     */
    public boolean nextRow() 
    {
        if (iterDS.hasNext()) 
        {
            return true;
        }
        return false;
    }

    public void startIterator() 
    {
        iterRes=res.keySet().iterator();
    }

    /**
     * Needs a current store from nextDataStore; after startIterator alone, currDs is null and this
     * throws.
     */
    public void startDSIterator() throws Exception
    {
        if(currDs!=null)
        	iterDS=res.get(currDs).iterator();
        else
        	throw new Exception("Iterator for RB is not initialized properly.");
    }

    /**
     * Removes the row last returned by getRow from the store's vector; calling it again before the
     * next getRow makes the iterator throw IllegalStateException.
     */
    public void discardCurrentRow() 
    {
        iterDS.remove();
    }
}
