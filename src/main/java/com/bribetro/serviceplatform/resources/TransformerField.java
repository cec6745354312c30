/*
 * Field whose cells pass through a FieldLevelTransformer: createCellTuple builds a
 * TransformerCellTuple and runs the transformer on its processor before returning it.
 * setTransformer must therefore be called before any cell is created.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.values.ValueAtoms;
import com.bribetro.serviceplatform.transform.FieldLevelTransformer;

import java.util.HashMap;

public class TransformerField extends Field {
    
    private FieldLevelTransformer transformer;
    
    public TransformerField(String name,String type) {
        super(name, type);
    }
    
    public void setTransformer(FieldLevelTransformer transformer) {
        System.out.println("Transformer set!!");
        this.transformer = transformer;
    }
    
    public FieldLevelTransformer getTransformer() {
        return this.transformer;
    }
    
    @Override
    public TransformerCellTuple createCellTuple(ValueAtoms v,HashMap<Field,String> aliases) {
        
        TransformerCellTuple cellTup = new TransformerCellTuple(this,v,aliases);
        // The transformer may rename the cell's field or replace its value before the caller sees
        // the cell.
        transformer.transform(cellTup.getProcessor());
        return cellTup;
    }

}
