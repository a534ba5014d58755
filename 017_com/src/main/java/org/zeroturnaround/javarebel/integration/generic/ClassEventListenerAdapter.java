/*
 * Base ClassEventListener whose onClassEvent does nothing and whose priority is fixed at
 * construction, defaulting to 0. Each instance also keeps a weak wrapper of itself, built by
 * WeakUtil.weak, in the field weak.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ClassEventListenerAdapter implements ClassEventListener {
  
  public final ClassEventListener weak;
  private final int priority;

  public ClassEventListenerAdapter() {
    this(0);
  }

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
    this.weak = WeakUtil.weak(this);
  }

  public void onClassEvent(int eventType, Class klass) throws Exception { }

  public int priority() {
    return priority;
  }
}
