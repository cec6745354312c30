/*
 * Turns a class name into a ResultBucketTransformer: null or "default" gives the shared
 * pass-through DEFAULT_IMPL without calling init, and any other name is loaded with Class.forName,
 * built through its no-argument constructor, cast, then given args through init.
 */
package com.bribetro.serviceplatform.transform;

public class ResultBucketLevelTransformerFactory {

    public static ResultBucketTransformer getInstance(final String clazz, final String... args) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        ResultBucketTransformer transformer = null;

        if(clazz != null && !clazz.equals("default")) {
            System.out.println("In the else case");
            final Class loadedClass = Class.forName(clazz);
            System.out.println(loadedClass.getCanonicalName());

            transformer  =  (ResultBucketTransformer) loadedClass.newInstance();
            transformer.init(args);
        } else {
            System.out.println("In the if case!!");
            transformer = ResultBucketTransformer.DEFAULT_IMPL;
        }

        return transformer;
    }
}
