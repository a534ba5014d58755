/*
 * Creates an object from an argument array and reports failures through the checked reflection
 * exceptions declared on newInstance.
 */
package com.talnolio.jrebelbase;

import java.lang.reflect.InvocationTargetException;

public interface Instantiator {
  Object newInstance(Object[] args) throws InstantiationException, IllegalArgumentException, InvocationTargetException;
}
