/*
 * Holds one shared logger named "Reflection" for this package's accessors.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.Logger2;

public class ReflectionLog {

  public static final Logger2 log = Logger2.getLogger("Reflection");
}
