/*
 * Gives every thread its own empty map from type name to class loader, created on first use.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

class CheckingLoaderLocal extends ThreadLocal {

    protected Map<String, ClassLoader> create() {
        return new HashMap<String, ClassLoader>();
    }

    @Override
    protected Object initialValue() {
        return create();
    }

}
