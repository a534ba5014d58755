/*
 * Wraps the agent's Integration so that bytecode processors registered through it first receive a
 * table of implicit imports, mapping simple class names to fully qualified names. The constructor
 * fills the table with a fixed set of JDK and agent classes, and addImplicidImports can extend it.
 * Each addIntegrationProcessor overload unwraps the processor, passes the table to it if the
 * innermost processor is Javassist-based, and then forwards the call to the wrapped Integration.
 */
package org.zeroturnaround.javarebel.util;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.ClassBytecodeProcessorWrapper;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IntegrationWithImplicitImport {
  /**
   * Obtained once in the constructor; every registration call is forwarded to it after the
   * processor has been prepared.
   */
  private final Integration delegate;
  /**
   * Keyed by simple name and valued by fully qualified name, e.g. "java.util.Map$Entry" is stored
   * under "Map$Entry". 50 is only the initial capacity; the constructor alone adds more entries
   * than that, and the map grows as needed.
   */
  private final Map<String, String> implicidImports = new HashMap<String, String>(50);

  /**
   * JDK names go in before agent names, so if two entries share a simple name, the agent entry is
   * the one kept.
   */
  public IntegrationWithImplicitImport() {
    this.delegate = IntegrationFactory.getInstance();
    addJavaBase();
    addRebelBase();
  }

  /**
   * Standard java.lang, java.io, java.net, java.util and reflection types, plus a bundled servlet
   * ServletContext, all handed to Javassist processors as implicit class names.
   */
  private final void addJavaBase() {
    this.addImplicidImports(new String[] {
                              "java.lang.Object",
                              "java.lang.System",
                              "java.lang.String",
                              "java.lang.StringBuffer",
                              "java.lang.Boolean",
                              "java.lang.Integer",
                              "java.lang.Long",
                              "java.lang.Class",
                              "java.lang.ClassLoader",
                              "java.lang.Exception",
                              "java.lang.RuntimeException",
                              "java.lang.Throwable",
                              "java.lang.IllegalAccessException",
                              "java.lang.IllegalArgumentException",
                              "java.lang.IncompatibleClassChangeError",
                              "java.lang.IllegalStateException",
                              "java.lang.Thread",
                              "java.lang.ThreadLocal",
                              "java.lang.ref.WeakReference",
                              "java.io.File",
                              "java.net.URL",
                              "java.net.URI",
                              "java.util.Collection",
                              "java.util.List",
                              "java.util.ArrayList",
                              "java.util.LinkedList",
                              "java.util.Iterator",
                              "java.util.Set",
                              "java.util.HashSet",
                              "java.util.Map",
                              "java.util.Map$Entry",
                              "java.util.HashMap",
                              "java.util.WeakHashMap",
                              "java.util.IdentityHashMap",
                              "java.util.Collections",
                              "java.util.Arrays",
                              "java.util.concurrent.atomic.AtomicBoolean",
                              "java.lang.reflect.Method",
                              "com.talnolio.jrebel.bundled.javax.servlet.ServletContext",
                            });
  }

  /**
   * Agent API and utility types; added after the JDK set.
   */
  private final void addRebelBase() {
    this.addImplicidImports(new String[] {
                              "org.zeroturnaround.javarebel.StopWatch",
                              "org.zeroturnaround.javarebel.Reloader",
                              "org.zeroturnaround.javarebel.ReloaderFactory",
                              "org.zeroturnaround.javarebel.Logger",
                              "org.zeroturnaround.javarebel.LoggerFactory",
                              "org.zeroturnaround.javarebel.RebelServletContext",
                              "org.zeroturnaround.javarebel.RebelSource",
                              "org.zeroturnaround.javarebel.RebelXmlIntegrationFactory",
                              "org.zeroturnaround.javarebel.ClassEventListener",
                              "org.zeroturnaround.javarebel.MiscIntegration",
                              "org.zeroturnaround.javarebel.MiscIntegrationFactory",
                              "org.zeroturnaround.javarebel.integration.util.WeakUtil",
                              "org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap",
                              "org.zeroturnaround.javarebel.integration.util.MiscUtil",
                              "org.zeroturnaround.javarebel.integration.util.MonitorUtil",
                              "org.zeroturnaround.javarebel.integration.util.ReflectionUtil",
                              "org.zeroturnaround.javarebel.integration.util.ReloaderUtil",
                              "org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil",
                              "org.zeroturnaround.javarebel.integration.generic.Cleaner",
                              "org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter",
                              "org.zeroturnaround.javarebel.watcher.DirWatcher",
                              "org.zeroturnaround.javarebel.watcher.ClassFilePathFilter",
                            });
  }

  /**
   * Public so callers can add names beyond the built-in set; each entry must be fully qualified,
   * and a repeated simple name overwrites the earlier mapping.
   */
  public void addImplicidImports(String[] clazzes) {
    for (String clazz : clazzes) {
      // The key is everything after the last dot; a name without a dot gives lastIndexOf -1, so
      // the whole string becomes its own key.
      implicidImports.put(clazz.substring(clazz.lastIndexOf('.') + 1), clazz);
    }
  }

  /**
   * Runs at the start of every addIntegrationProcessor overload, before the call is delegated.
   */
  private void interceptIntegrationProcessor(ClassBytecodeProcessor cbp) {
    ClassBytecodeProcessor cbp1 = cbp;
    // Follows getDelegate through any depth of wrappers, e.g. a wrapper around a wrapper around a
    // Javassist processor yields the Javassist one.
    while (cbp1 instanceof ClassBytecodeProcessorWrapper) {
      cbp1 = ((ClassBytecodeProcessorWrapper) cbp1).getDelegate();
    }
    // Other processor types are left untouched; the wrapper as passed in, not the unwrapped
    // processor, is what gets registered.
    if (cbp1 instanceof JavassistClassBytecodeProcessor)
      ((JavassistClassBytecodeProcessor) cbp1).setImplicitClassNames(implicidImports);
  }

  /**
   * Every overload has the same shape: prepare the processor, then forward the same arguments
   * unchanged to the delegate.
   */
  public void addIntegrationProcessor(ClassLoader classLoader, String ownerClass, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    this.delegate.addIntegrationProcessor(classLoader, ownerClass, cbp);
  }

  public void addIntegrationProcessor(String ownerClass, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    this.delegate.addIntegrationProcessor(ownerClass, cbp);
  }

  public void addIntegrationProcessor(ClassLoader classLoader, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    this.delegate.addIntegrationProcessor(classLoader, cbp);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor cbp, boolean pre) {
    interceptIntegrationProcessor(cbp);
    this.delegate.addIntegrationProcessor(cbp, pre);
  }

  public void addIntegrationProcessor(ClassLoader classLoader, ClassBytecodeProcessor cbp, boolean pre) {
    interceptIntegrationProcessor(cbp);
    this.delegate.addIntegrationProcessor(classLoader, cbp, pre);
  }

  public void addIntegrationProcessor(String[] classesToProcess, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    this.delegate.addIntegrationProcessor(classesToProcess, cbp);
  }

  public void addIntegrationProcessor(ClassLoader classLoader, String[] classesToProcess, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    this.delegate.addIntegrationProcessor(classLoader, classesToProcess, cbp);
  }
}
