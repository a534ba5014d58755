/*
 * Reload listener that regenerates one Javassist proxy class. The constructor captures the class
 * name, the superclass and the interfaces once. Each event then passes these captured values to
 * the factory's regenerate together with the class carried by that event, and the call is timed
 * with a stopwatch.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class JrJavassistClassEventListener implements ClassEventListener {

  private final JrJavassistProxyFactory pf;
  private final String className;
  private final Class<?> superClass;
  private final Class<?>[] interfaces;

  public JrJavassistClassEventListener(JrJavassistProxyFactory pf, Class<?> c) {
    this.pf = pf;
    this.className = c.getName();
    // A superclass of Object is stored as null, which matches the nullable superClass parameter of
    // regenerate.
    this.superClass = Object.class.equals(c.getSuperclass()) ? null : c.getSuperclass();
    // Copies every interface except the last one; for example, interfaces {A, B, C} become {A, B}.
    Class[] cs = new Class[c.getInterfaces().length - 1];
    System.arraycopy(c.getInterfaces(), 0, cs, 0, c.getInterfaces().length - 1);
    this.interfaces = cs;
  }

  public void onClassEvent(int eventType, Class<?> c) {
    // The stopwatch may be null, hence the guarded stop in finally, which runs even when
    // regenerate throws.
    StopWatch sw = LoggerFactory.getInstance().createStopWatch("Javassist#regenerate");
    try {
      pf.regenerate(className, c, superClass, interfaces);
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  public int priority() {
    return 100;
  }
}
