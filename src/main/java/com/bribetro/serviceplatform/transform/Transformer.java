/*
 * Common base of the transformers: a setup hook taking string arguments.
 */
package com.bribetro.serviceplatform.transform;

public interface Transformer {

    public void init(String... args);
}
