/*
 * Holds, per thread, the listener, dependency classes and main class name for a proxy being built,
 * so the class-definition hooks can pick them up when the class is defined. push stores a context,
 * and pop returns it and clears the slot, so each push is consumed at most once. enter, isActive
 * and exit use the same thread-local slot as a Boolean flag, so a push replaces the flag and enter
 * replaces a pending context.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Container for the information related to the byte buddy proxy being generated.
 */
public class BuilderContext {

  public static final Logger log = LoggerFactory.getLogger("ByteBuddy");

  public final ClassEventListener cel;

  public final Class[] dependencies;
  
  public final String mainClassName;

  public BuilderContext(ClassEventListener cel, List dependencies, String mainClassName) {
    this.cel = cel;
    // The list is copied into an array here, so later changes to the list do not reach
    // dependencies.
    this.dependencies = (Class[]) dependencies.toArray(new Class[0]);
    this.mainClassName = mainClassName;

    log.trace("Created BuilderContext with main proxy class name '{}' and dependencies '{}'", mainClassName, dependencies);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("BuilderContext [");
    buffer.append("mainClassName: ").append(mainClassName);
    buffer.append("dependencies: {");
    for (int i = 0; i < dependencies.length; i++) {
      buffer.append(dependencies[i].toString()).append(", ");
    }
    buffer.append("}]");
    return buffer.toString();
  }

  private static final ThreadLocal context = new ThreadLocal();

  public static void push(ClassEventListener cel, List dependencies, String mainClassName) {
    context.set(new BuilderContext(cel, dependencies, mainClassName));
  }

  /**
   * The slot is cleared in finally, after the value is read, so it is empty once pop returns. A
   * pop with no earlier push returns null.
   */
  public static BuilderContext pop() {
    try {
      return (BuilderContext) context.get();
    } finally {
      remove();
    }
  }

  private static void remove() {
    // ThreadLocal.remove needs Java 5. On older runtimes, setting null leaves get returning null
    // just the same.
    if (EnvironmentUtil.hasJava5()) {
      context.remove();
    } else {
      context.set(null);
    }
  }

  public static void enter() {
    context.set(Boolean.TRUE);
  }

  public static boolean isActive() {
    // The identity check against Boolean.TRUE means a stored BuilderContext reads as inactive.
    return (context.get() != null) && (context.get() == Boolean.TRUE);
  }

  public static void exit() {
    remove();
  }
}
