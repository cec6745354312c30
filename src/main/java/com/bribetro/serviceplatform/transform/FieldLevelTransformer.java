/*
 * Transformer applied to one cell through its processor; DEFAULT_IMPL does nothing in either
 * method and is what FieldLevelTransformerFactory returns for a null or "default" class name.
 */
package com.bribetro.serviceplatform.transform;

import com.bribetro.serviceplatform.resources.TransformerCellTuple;

public interface FieldLevelTransformer extends Transformer {

    public static final FieldLevelTransformer DEFAULT_IMPL = new FieldLevelTransformer() {

        @Override
        public void transform(final TransformerCellTuple.TransformerCellTupleProcessor cell) {
            // ideally, do nothing
        }

        @Override
        public void init(final String... args) {
            // ideally, do nothing
            
        }
    };

    public void transform(final TransformerCellTuple.TransformerCellTupleProcessor cell);
}
