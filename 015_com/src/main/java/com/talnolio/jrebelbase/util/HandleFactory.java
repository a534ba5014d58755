/*
 * Builds a handle for a named field of a given owner and type through a lookup.
 */
package com.talnolio.jrebelbase.util;

import java.lang.invoke.MethodHandles;

public interface HandleFactory<H> {

  H createHandle(MethodHandles.Lookup caller, Class<?> owner, String name, Class<?> type) throws NoSuchFieldException, IllegalAccessException;

}
