/*
 * Regenerates a proxy class through a JrJavassistProxyFactory whenever a class event arrives. The
 * constructor captures the class name, its superclass and all of its interfaces except the last.
 * Each event passes those captured values, with the newly given class, to regenerate, and times
 * the call with a stop watch.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class JrJavassistClassEventListener implements ClassEventListener {

  private final JrJavassistProxyFactory pf;
  private final String className;
  private final Class superClass;
  private final Class[] interfaces;

  public JrJavassistClassEventListener(JrJavassistProxyFactory pf, Class c) throws Throwable {
    this.pf = pf;
    this.className = c.getName();

    // Caches java.lang.Object in the static field on first use; superClass is null when the direct
    // superclass is Object.
    this.superClass = !(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).equals(c.getSuperclass()) ? c.getSuperclass() : null;
    // Keeps every interface but the last, so {A, B, P} becomes {A, B}; a class with no interfaces
    // gives length -1 and throws NegativeArraySizeException.
    Class[] newArr = new Class[c.getInterfaces().length - 1];
    System.arraycopy(c.getInterfaces(), 0, newArr, 0, c.getInterfaces().length - 1);
    interfaces = newArr;
  }

  public void onClassEvent(int eventType, Class c) {
    StopWatch stopWatch = LoggerFactory.getInstance().createStopWatch("Javassist#regenerate");
    try {
      pf.regenerate(className, c, superClass, interfaces);
    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }
  public int priority() {
    return 100;
  }

  static Class objectClass;

  static Class classForName(String className) throws Throwable {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (new NoClassDefFoundError()).initCause(e);
    }
  }
}
