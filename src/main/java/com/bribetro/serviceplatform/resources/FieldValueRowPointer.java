/*
 * Links one value to the set of rows that contain it. Rows are kept in a HashSet, so adding the
 * same row again keeps a single entry, and iteration order is unspecified.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.resources.values.ValueAtoms;

import java.util.HashSet;
import java.util.Iterator;

class FieldValueRowPointer
{
    private ValueAtoms      		val;
    private HashSet<ResultValueRow>	rowPointers;

    public FieldValueRowPointer(ValueAtoms val) 
    {
        this.val = val;
        rowPointers = new HashSet<ResultValueRow>();
    }

    public ValueAtoms getValue() 
    {
        return val;
    }

    public void addRowPointer(ResultValueRow rowPointer) 
    {
        rowPointers.add(rowPointer);
    }

    public Iterator<ResultValueRow> getRowPointerIterator() 
    {
        return rowPointers.iterator();
    }
}
