/*
 * Holds the single "Reflection" logger shared by this package's accessor lookups.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.Logger2;

public class ReflectionLog {

    public static final Logger2 log = Logger2.getLogger("Reflection");
}
