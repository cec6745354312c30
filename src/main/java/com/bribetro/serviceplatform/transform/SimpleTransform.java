/*
 * Field transformer that renames the field to f13 and stores the natural log of its numeric text,
 * truncated to an int: 100 gives about 4.605, stored as "4".
 */
package com.bribetro.serviceplatform.transform;

import com.bribetro.serviceplatform.resources.TransformerCellTuple;

public class SimpleTransform implements FieldLevelTransformer {

    @Override
    public void init(final String... args) {

        System.out.println("init transform");

    }

    @Override
    public void transform(final TransformerCellTuple.TransformerCellTupleProcessor cp) {

        System.out.println("yay!!");
        final int log = (int) Math.log(Double.parseDouble(cp.getValue().toString()));
        System.out.println("LOG " + log);
        final String val = log + "";
        cp.modifyFieldName("f13");
        cp.modifyFieldValue(val);

    }
}
