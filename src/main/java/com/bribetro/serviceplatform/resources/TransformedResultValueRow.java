/*
 * Wraps a result row so that a RowLevelTransformer can read, overwrite, add and remove its cells
 * by field name. process() hands the inner processor to the transformer, and every processor call
 * first resolves the name against the row's DataStore, then scans the row's cells for that exact
 * Field object. Editing a field that has no cell yet creates one through the field's
 * createCellTuple and appends it after the existing cells. The aliases and slate given to the
 * constructor are passed on to every cell it creates this way.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.exception.NoSuchFieldException;
import com.bribetro.serviceplatform.exception.NoSuchValueException;
import com.bribetro.serviceplatform.resources.values.DateValue;
import com.bribetro.serviceplatform.resources.values.IntValue;
import com.bribetro.serviceplatform.resources.values.StringValue;
import com.bribetro.serviceplatform.resources.values.ValueAtoms;
import com.bribetro.serviceplatform.transform.RowLevelTransformer;

import java.sql.Date;
import java.util.HashMap;

/*
* This class represents a particular row in a table whose
* values are transformed by a RowLevelTransformer and handles
* all operations related to a single row.
*/


public class TransformedResultValueRow extends ResultValueRow{

    
    /*
    * This class provides access to individual field in a row
    * 
    */
    
    public class TransformedResultValueRowProcessor{
        /**
         * Bound to the enclosing row, so every processor method reads and changes that row's cells
         * and DataStore.
         */
        private TransformedResultValueRow row = TransformedResultValueRow.this;
        /**
         * Unknown names throw NoSuchFieldException here, before any public method changes the row.
         */
        private Field getField(String field) throws NoSuchFieldException{
            Field f = row.ds.getField(field);
            if(f == null)
                throw new NoSuchFieldException(field, ds);
            return f;
        }
        /**
         * Returns null when the row has no cell for the field; the caller decides whether that
         * means create or fail.
         */
        private CellTuple getCellTuple(Field f){
            CellTuple cell = null;
            for(CellTuple cell1:row.row){
                // Matching is by object identity, so a cell built on a different Field instance
                // with the same name is not found.
                if(cell1.getField() == f){
                    cell = cell1;
                    break;
                }
            }
            return cell;
        }
        
        private void setCellTuple(Field f,CellTuple cell,ValueAtoms val){
            if(cell == null){
                // The size is read before it grows so the new cell lands just past the old cells;
                // a 3-cell row gets size 4 and the cell at index 3.
                int oldSize = row.row.size();
                // For a TransformerField this also runs its field-level transformer on the new
                // cell before it is stored.
                cell = f.createCellTuple(val,aliases);
                row.setRowSize(row.row.size() + 1);
                row.addColumn(cell, oldSize, slate);
            }
            else{
                // An existing cell is updated in place, so the row's size and column order stay
                // the same.
                cell.setValue(val);
            }
            
        }
        
        private void deleteField(Field field) throws NoSuchValueException{
            // index ends at the position of the first matching cell; found tells a real match
            // apart from simply reaching the last cell.
            int index = -1;
            boolean found = false;
            for(CellTuple cell1:row.row){
                index++;
                if(cell1.field == field){
                    found = true;
                    break;
                }
            }
            if(found){
                row.row.removeElementAt(index);  
            }
            else{
                throw new NoSuchValueException(field.getName());
            }
        }
        
        
        
        /*
        *3 functions to edit a particular field's value
        * Overloaded based on the type of the field's value
        */
        public void editField(String field,String value) throws NoSuchFieldException{
            // Never fails for a field that exists but has no cell: the cell is created instead.
            Field f = getField(field);
            CellTuple cell = getCellTuple(f);
            ValueAtoms val = new StringValue(value);
            setCellTuple(f, cell, val);
        }
        public void editField(String field,int value) throws NoSuchFieldException{
            Field f = getField(field);
            CellTuple cell = getCellTuple(f);
            ValueAtoms val = new IntValue(value);
            setCellTuple(f, cell, val);
        }
        public void editField(String field,Date value) throws NoSuchFieldException{
            Field f = getField(field);
            CellTuple cell = getCellTuple(f);
            ValueAtoms val = new DateValue(value);
            setCellTuple(f, cell, val);
        }
        
        /*
            delete fields from the row represented by this object.
        */
        
        public void deleteField(String field) throws NoSuchFieldException, NoSuchValueException{
            // Throws NoSuchFieldException for a name the DataStore lacks and NoSuchValueException
            // when the row has no cell for it.
            Field f = getField(field);
            deleteField(f);
        }
        
        /*
        * two functions to get the value of a particular field attribute
        */
        
        public int getIntValue(String field) throws NoSuchFieldException,NoSuchValueException{
            Field f = getField(field);
            CellTuple cell = getCellTuple(f);
            if(cell == null){
                throw new NoSuchValueException(field);
            }
            // The stored value must be an Integer; it is unboxed to int.
            return (Integer)cell.getValue().getValue();
        }
        
        public String getStringValue(String field) throws NoSuchFieldException,NoSuchValueException{
            Field f = getField(field);
            CellTuple cell = getCellTuple(f);
            if(cell == null){
                throw new NoSuchValueException(field);
            }
            return (String)cell.getValue().getValue();
        }
    }
    
    
    
    private RowLevelTransformer rowLevelTransformer;
    /**
     * Created once with the row and handed to the transformer on every process() call.
     */
    private TransformedResultValueRowProcessor processor = new TransformedResultValueRowProcessor();
    private DataStore ds;
    private HashMap<Field,String> aliases;
    /**
     * Per field, maps a value's string form to its cell; passed to addColumn and to
     * createCellTuple for added cells.
     */
    private HashMap<Field, HashMap<String, CellTuple>> slate;
    
    /*
        Takes in the RowLevelTransformer, the DataStore,
        the field aliases and the value slate as arguments
    
    */
    public TransformedResultValueRow(RowLevelTransformer rowLevelTransformer,DataStore ds,HashMap<Field,String> aliases,HashMap<Field, HashMap<String, CellTuple>> slate){
        this.rowLevelTransformer = rowLevelTransformer;
        this.ds = ds;
        this.aliases = aliases;
        this.slate = slate;
    }
    
    @Override
    public void process(){
        // All row changes happen inside the transformer's calls back into the processor.
        rowLevelTransformer.transform(processor);
    }
    
    
    
}
