/*
 * Cell that keeps its TransformerField and exposes a processor through which a field-level
 * transformer can swap the cell's field for a substitution field of the same DataStore, replace
 * its value with a string, or read its current value. Each constructor creates the processor bound
 * to the new cell.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.values.StringValue;
import com.bribetro.serviceplatform.resources.values.ValueAtoms;

import java.util.HashMap;

public class TransformerCellTuple extends CellTuple {

    public class TransformerCellTupleProcessor{
        private TransformerCellTuple cell;
        public TransformerCellTupleProcessor(TransformerCellTuple cell){
            this.cell = cell;
        }
        /**
         * The field is replaced only when the name is among the DataStore's substitution fields;
         * any other name leaves the cell unchanged.
         */
        public void modifyFieldName(String name){
            if(cell.tfield.getDataStore().getSubstitutionFields().containsKey(name))
                cell.field = cell.field.getDataStore().getSubstituionField(name);
        }
        public Field getField(String name){
            return cell.field.getDataStore().getSubstituionField(name);
        }
        public void modifyFieldValue(String value){
            // The new value is always a StringValue, whatever type the cell held before.
            cell.val = new StringValue(value);
        }
        public ValueAtoms getValue(){
            return cell.getValue();
        }
    }
    
    private TransformerField tfield;
    private TransformerCellTupleProcessor processor;
    
    /**
     * Leaves tfield null, so modifyFieldName needs a cell built through the other constructors.
     */
    public TransformerCellTuple(){
        super();
        processor = new TransformerCellTupleProcessor(this);
    }
    public TransformerCellTuple(TransformerField field,ValueAtoms val){
        // Delegates with null aliases.
        this(field,val,null);
    }
    public TransformerCellTuple(TransformerField field,ValueAtoms val,HashMap<Field,String> aliases){
        super(field,val,aliases);
        tfield = field;
        processor = new TransformerCellTupleProcessor(this);
    }
    
    public TransformerCellTupleProcessor getProcessor(){
        return processor;
    }
}
