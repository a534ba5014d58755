package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Base implementation of ClassEventListener with a configurable
 * priority and a ready-made weak wrapper of itself.
 * 
 * <p> To register it for event listening, use the weak wrapper:
 *
 * <pre>
 * IntegrationFactory.getInstance().addClassEventListener(listener.weak);
 * </pre>
 */
public class ClassEventListenerAdapter implements ClassEventListener {

  /**
   * A weak wrapper around this listener
   */
  public final ClassEventListener weak;

  private final int priority;

  /**
   * Creates a new ClassEventListener with priority 0
   */
  public ClassEventListenerAdapter() {
    this(PRIORITY_DEFAULT);
  }

  /**
   * Creates a new ClassEventListener with given priority
   * 
   * @param priority
   *            priority to return in the {@link #priority()} method
   */
  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
    // The wrapper is created last, after priority is set, but it still captures this before any
    // subclass constructor has run.
    this.weak = WeakUtil.weak(this);
  }

  @Override
  public int priority() {
    return priority;
  }
}
