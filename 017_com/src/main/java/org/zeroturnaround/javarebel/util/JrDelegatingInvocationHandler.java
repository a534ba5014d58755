/*
 * Invocation handler that also exposes the object it delegates to.
 */
package org.zeroturnaround.javarebel.util;

import java.lang.reflect.InvocationHandler;

public interface JrDelegatingInvocationHandler extends InvocationHandler {
  
  Object getDelegate();
  
}
