/*
 * Creates a fresh empty map from type name to class loader for each thread, on first get.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

class LoadingLoaderLocal extends ThreadLocal {

    protected Map<String, ClassLoader> create() {
        return new HashMap<String, ClassLoader>();
    }

    @Override
    protected Object initialValue() {
        return create();
    }

}
