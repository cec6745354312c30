/*
 * An ordered row of cells, which may include null slots. Cells are added either by appending or by
 * setting a slot after the size was raised with setRowSize. Each non-empty cell is also recorded
 * in the caller's slate, which maps a field to its distinct value strings and the first cell seen
 * with each. write emits the slot count and then each cell, so the reader gets the same number of
 * slots.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.values.ValueAtoms;
import com.bribetro.serviceplatform.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class ResultValueRow
{
    /**
     * Exposes only the check and next of the row's iterator, so cells cannot be removed through
     * it.
     */
    public static class ResultValueRowIterator
    {
        Iterator<CellTuple> iter = null;

        public ResultValueRowIterator(Iterator<CellTuple> iter) {
            this.iter = iter;
        }

        public boolean hashNext() {
            return iter.hasNext();
        }

        public CellTuple next() {
            return iter.next();
        }

    }

    /**
     * Slots may be null when rows are rebuilt from binary data.
     */
    protected Vector<CellTuple> row = new Vector<CellTuple>();

    /**
     * Appends at the end; use the index overload when slots must line up with a read position.
     */
    public void addColumn(Field field, ValueAtoms val, HashMap<Field, HashMap<String, CellTuple>> slate) 
    {
        CellTuple cell = new CellTuple(field, val);
        row.add(cell);
        addToSlate(cell, slate);
    }

    public void write(DataOutputStream os, HashSet<Field> selectFieldsInAllSteps, HashMap<Field, String> aliases) throws IOException 
    {
        // The count includes null slots, because the reader expects a byte pair for each one.
        os.writeInt(row.size());
        for (CellTuple cellTuple : row) 
        {
            // an empty slot (an ignored field, a null read) is a cell left out, with no nested result
            if (cellTuple == null)
            {
                os.writeByte(0);
                os.writeByte(0);
                continue;
            }
            cellTuple.write(os, selectFieldsInAllSteps, aliases);
        }
    }

    /**
     * Each cell is printed one level deeper than the row.
     */
    public void print(int level) 
    {
        String tabs = Util.buildTabbedString(level);
        for (CellTuple cellTuple : row) 
        {
            cellTuple.print(level + 1);
        }
    }

    public void addColumn(CellTuple cell, int index, HashMap<Field, HashMap<String, CellTuple>> slate) 
    {
        // The index must be below the current size or Vector throws
        // ArrayIndexOutOfBoundsException, which is why setRowSize is called first.
        row.setElementAt(cell, index);
        addToSlate(cell, slate);
    }

    private void addToSlate(CellTuple cell, HashMap<Field, HashMap<String, CellTuple>> slate)
    {
        // no slate given, or an empty cell / a cell carrying only a referred result
        if (slate == null || cell == null || cell.getValue() == null)
        {
            return;
        }
        // The first cell for a field and value string is kept. For example, two cells of field f
        // with value "1" leave slate[f]["1"] pointing at the first. LinkedHashMap keeps the
        // distinct values in first-seen order.
        if (!slate.containsKey(cell.getField())) 
        {
            slate.put(cell.getField(), new LinkedHashMap<String, CellTuple>());
        }
        HashMap<String, CellTuple> valMap = slate.get(cell.getField());
        // Values are compared by their text, so different value objects with equal toString output
        // count as one.
        String val = cell.getValue().toString();
        if (!valMap.containsKey(val))
        {
            valMap.put(val, cell);
        }
    }

    public void setRowSize(int count) 
    {
        // Growing pads with null slots, and shrinking drops cells from the end.
        row.setSize(count);
    }

    /**
     * Returns the live vector, so changes made through it alter the row.
     */
    public Vector<CellTuple> getData() 
    {
        return row;
    }

    public ResultValueRowIterator iterator() 
    {
        return new ResultValueRowIterator(row.iterator());
    }
    /**
     * Empty hook that ResultBucket.addRow calls before storing the row; subclasses can override
     * it.
     */
    public void process ()
    {
    	
    }
}
