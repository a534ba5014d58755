/*
 * Adapts a FileChangeListener to the JNotify listener interface loaded by JNotifyWrapper's class
 * loader. create builds a dynamic proxy in that loader. Each call on the proxy is matched by
 * method name to a declared method of FileChangeListener and forwarded to the wrapped listener.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

class FileChangeListenerProxy implements InvocationHandler {

  private FileChangeListener listener;
  /**
   * Keyed by name alone, so lookups rely on each method name being declared once in
   * FileChangeListener.
   */
  private final static Map methodsByName = new HashMap();

  static {
    Method[] methods = (
        JNotifyWrapper.fileChangeListenerClass == null ? (JNotifyWrapper.fileChangeListenerClass = JNotifyWrapper.classForName("com.talnolio.javarebel.FileChangeListener"))
            : JNotifyWrapper.fileChangeListenerClass).getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      methodsByName.put(methods[i].getName(), methods[i]);
    }
  }

  private FileChangeListenerProxy(FileChangeListener listener) {
    this.listener = listener;
  }

  public static Object create(
      FileChangeListener listener) {
    return Proxy.newProxyInstance(JNotifyWrapper.getLoader(),
        new Class[] { JNotifyWrapper.getListenerClass() }, new FileChangeListenerProxy(
            listener));
  }

  public Object invoke(Object prox, Method m, Object[] args) throws Throwable {
    // Calls go to the method of the same name on the wrapped listener, without JNotify's leading
    // watch id argument.
    Method am = (Method) methodsByName.get(m.getName());
    // A call with arguments (7, "/dir", "a.txt") reaches the listener as ("/dir", "a.txt").
    args = java.util.Arrays.copyOfRange(args, 1, args.length);
    return am.invoke(listener, args);
  }

}
