/*
 * Transformer that turns a whole ResultBucket into an IResultBucket; DEFAULT_IMPL returns the
 * bucket it was given unchanged and ignores its setup arguments.
 */
package com.bribetro.serviceplatform.transform;

import com.bribetro.serviceplatform.resources.IResultBucket;
import com.bribetro.serviceplatform.resources.ResultBucket;

public interface ResultBucketTransformer extends Transformer {

    public static final ResultBucketTransformer DEFAULT_IMPL = new ResultBucketTransformer() {

        @Override
        public IResultBucket transform(final ResultBucket rb) throws Exception {
            return rb;
        }

        @Override
        public void init(final String... args) {
            // do nothing here
        }
    };

    public IResultBucket transform(final ResultBucket rb) throws Exception;
}
