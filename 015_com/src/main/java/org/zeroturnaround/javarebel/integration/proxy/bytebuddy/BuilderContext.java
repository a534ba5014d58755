/*
 * Carries, per thread, what a Byte Buddy builder gathers before it makes a proxy: the listener to
 * notify, the reloadable classes the proxy depends on and the proxy's class name. push stores a
 * new context in a ThreadLocal and replaces any earlier one on that thread. defineAndBind is
 * called from the patched class loaders and injectors when a class is defined. When the defined
 * name equals the stored main class name, it registers a dependency reload listener and clears the
 * context, so a context is only picked up by definitions on the thread that pushed it.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import java.security.ProtectionDomain;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;

public class BuilderContext {

  static public final Logger log = LoggerFactory.getLogger("ByteBuddy");

  /**
   * Listener notified when a dependency changes; the patched dynamic type builder pushes itself as
   * this listener.
   */
  public final ClassEventListener cel;
  public final Class<?>[] dependencies;
  public final String mainClassName;

  /**
   * Holds at most one pending context per thread; a second push before the matching definition
   * overwrites the first.
   */
  private static final ThreadLocal<BuilderContext> context = new ThreadLocal<BuilderContext>();

  private BuilderContext(ClassEventListener cel, List<Class<?>> deps, String mainClassName) {
    this.cel            = cel;
    // Copies the list into an array, so later changes to the caller's list do not reach this
    // context; an empty list gives a zero-length array.
    this.dependencies   = deps.toArray(new Class<?>[0]);
    this.mainClassName  = mainClassName;
    log.trace("Created BuilderContext with main proxy class name '{}' and dependencies '{}'", mainClassName, deps);
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("BuilderContext [");

    sb.append("mainClassName: ").append(mainClassName);

    sb.append("dependencies: {");
    for (int i = 0; i < dependencies.length; i++) {
      sb.append(dependencies[i].toString()).append(", ");
    }
    sb.append("}]");
    
    return sb.toString();
  }

  public static void push(ClassEventListener cel, List<Class<?>> dependencies, String mainClassName) {
    context.set(new BuilderContext(cel, dependencies, mainClassName));
  }

  // defines the class as reloadable and binds the pending builder context to it when the name matches
  public static Class<?> defineAndBind(ClassLoader cl, String typeName, byte[] bytes, ProtectionDomain protectionDomain) {
    Class<?> clazz = null;
    // Read once up front so that the same context is checked both when binding and when clearing
    // in finally.
    final BuilderContext ctx = context.get();

    try {
      log.info("defineAndBind '{}' with context target '{}'", typeName, (ctx != null ? ctx.mainClassName : null));

      // A null result, also returned after an exception, makes the patched callers fall back to
      // their original definition call.
      clazz = IntegrationFactory.getInstance().defineReloadableClass(cl, typeName, bytes, protectionDomain);

      // Only the main proxy class gets the listener, wrapped so it is tied to the defining loader
      // cl; auxiliary types defined earlier pass through and leave the context in place.
      if (clazz != null && ctx != null && ctx.mainClassName.equals(typeName)) {
        ReloaderFactory.getInstance().addDependencyReloadListener(
                clazz, ctx.dependencies, ClassEventListenerUtil.bindContextClassLoader(ClassLoaderLocalUtil.bind(ctx.cel, cl)));
      }
    }
    catch (Exception e) {
      log.error("Problem defining '" + typeName + "' as reloadable: " + e, e);
    }
    finally {
      // Clearing only after the main class is defined keeps the context alive across auxiliary
      // definitions; if definition fails or the name never matches, it stays until the next push
      // on this thread.
      if(clazz != null && ctx != null && ctx.mainClassName.equals(typeName)) {
        BuilderContext.context.remove();
      }
    }

    return clazz;
  }

  /**
   * Resolves a fixed class by name and, when it cannot be found, logs the error and returns
   * Object.class instead.
   */
  public static Class<?> getJRebelSuperClass() {
    Class<?> mildEventSourceClass = null;
    try {
      mildEventSourceClass = Class.forName("com.talnolio.jrebelbase.d");
    }
    catch (ClassNotFoundException e) {
      log.error(e.getMessage(), e);
      mildEventSourceClass = Object.class;
    }
    return mildEventSourceClass;
  }
}
