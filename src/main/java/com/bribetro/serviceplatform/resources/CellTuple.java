/*
 * A cell is one field with its value in a result row, and it can also link to a nested
 * ResultBucket. write serialises the cell and recurses into that bucket with the same field filter
 * and aliases. print and toString give readable dumps of the same tree.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.values.ValueAtoms;
import com.bribetro.serviceplatform.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class CellTuple 
{
    protected Field field;
    protected ValueAtoms val;
    /**
     * Set after construction through setReferredByResult; null means the cell has no nested
     * result.
     */
    protected ResultBucket referredByResult;
    /**
     * Stored by the three-argument constructor; write uses its own aliases argument rather than
     * this map.
     */
    protected HashMap<Field, String> aliases; 

    /**
     * Leaves field and val null; buildResultFromBinary uses it for a cell that carries only a
     * nested result.
     */
    public CellTuple() {}

    public CellTuple(Field field, ValueAtoms val) 
    {
        this(field, val, null);
    }

    public CellTuple(Field field, ValueAtoms val, HashMap<Field, String> aliases) {
        this.field = field;
        this.val = val;
        this.referredByResult = null;
        this.aliases = aliases;
    }

    public void setReferredByResult(ResultBucket referredByResult) 
    {
        this.referredByResult = referredByResult; 
    }

    public ResultBucket getReferredByResult() {
        return referredByResult;
    }

    public ValueAtoms getValue() {
        return val;
    }

    public Field getField() {
        return field;
    }

    /**
     * The nested bucket is printed two levels deeper than the cell.
     */
    public void print(int level)
    {
        String  tabs = Util.buildTabbedString(level);
        System.out.println(tabs + "[Field:" + field.getName() + " Value:" + val.toString() + "]");
        if(referredByResult != null)
            referredByResult.print(level + 2);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Field:" + field + " Value:" + val);
        sb.append(" ReferredByRow:" + referredByResult);
        return sb.toString();
    }

    /**
     * Writes a presence byte and then a nested-result byte. For example, with select set {a}, a
     * cell for field b writes 0; the same cell under a null or empty set writes 1, then the alias
     * of b, then its value. The write order must match what ResultBucket.buildResultFromBinary
     * reads.
     */
    public void write(DataOutputStream os, HashSet<Field> selectFieldsInAllSteps, HashMap<Field, String> aliases) throws IOException 
    {
        if(selectFieldsInAllSteps!=null && !selectFieldsInAllSteps.isEmpty() && !selectFieldsInAllSteps.contains(field))
        {
            os.writeByte(0);
        }
        else
        {
            os.writeByte(1);
            // The key written is the alias looked up in the argument map, not the field name; the
            // reader resolves this string back to a field.
            Util.writeString(os, aliases.get(field));
            System.out.println("KEY "+aliases.get(field));
            val.writeTo(os);
            System.out.println("VALUE IN CELL TUPLE WRITE "+val);
        }
        // The nested-result byte is written even when the value itself was filtered out.
        if(referredByResult != null) 
        {
            os.writeByte(1);
            referredByResult.write(os, selectFieldsInAllSteps, aliases);
        }
        else 
        { 
            os.writeByte(0); 
        }
    }

    public void setValue(ValueAtoms val) 
    {
        this.val = val;
    }
}
