/*
 * Holds one static ActivityCounter instance. The private constructor keeps the class from being
 * instantiated.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.ActivityCounter;

class RegistryHolder {

    private RegistryHolder() {
    }

    static final ActivityCounter registry = new ActivityCounter();
}
