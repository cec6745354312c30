/*
 * Transformer applied to one row through its processor; DEFAULT_IMPL leaves both the row and its
 * setup untouched, and RowLevelTransformerFactory hands it out for a null or "default" class name.
 */
package com.bribetro.serviceplatform.transform;

import com.bribetro.serviceplatform.resources.TransformedResultValueRow;

public interface RowLevelTransformer extends Transformer {
    
    public static final RowLevelTransformer DEFAULT_IMPL = new RowLevelTransformer() {

        @Override
        public void transform(final TransformedResultValueRow.TransformedResultValueRowProcessor row) {
            
        }

        @Override
        public void init(final String... args) {
            
        }
    };

    public void transform(TransformedResultValueRow.TransformedResultValueRowProcessor row);
}
