/*
 * Turns a class name into a FieldLevelTransformer: null or "default" gives the shared no-op
 * DEFAULT_IMPL without calling init, and any other name is loaded with Class.forName, built
 * through its no-argument constructor, cast, then given args through init.
 */
package com.bribetro.serviceplatform.transform;

public class FieldLevelTransformerFactory {

    public static FieldLevelTransformer getInstance(final String clazz, final String... args) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        FieldLevelTransformer transformer = null;

        if(clazz != null && !clazz.equals("default")) {
            System.out.println("In the else case");
            final Class loadedClass = Class.forName(clazz);
            System.out.println(loadedClass.getCanonicalName());

            transformer  =  (FieldLevelTransformer) loadedClass.newInstance();
            transformer.init(args);
        } else {
            System.out.println("In the if case!!");
            transformer = FieldLevelTransformer.DEFAULT_IMPL;
        }

        return transformer;
    }
}
