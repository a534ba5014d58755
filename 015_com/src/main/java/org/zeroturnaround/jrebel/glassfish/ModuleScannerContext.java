/*
 * Tracks which classes a module scan has seen, so the next scan of that module only handles
 * classes that are new, are changed EJB classes or have changed class files. Contexts nest in a
 * per-thread list: enter pushes, and exit commits the names gathered by addClasses as the known
 * set for the next scan.
 */
package org.zeroturnaround.jrebel.glassfish;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.glassfish.util.ArchiveUtil;

public class ModuleScannerContext {

  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  private static final ThreadLocal<LinkedList<ModuleScannerContext>> context = new ThreadLocal<LinkedList<ModuleScannerContext>>() {

    @Override
    protected LinkedList<ModuleScannerContext> initialValue() {
      return new LinkedList<ModuleScannerContext>();
    }
  };

  /**
   * Names committed by the previous scan; getChangedClasses treats any class missing from here as
   * new.
   */
  private final Set<String> knownClassNames = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Names gathered during the current scan; only exit makes them known.
   */
  private final Set<String> tmpClassNames = Collections.synchronizedSet(new HashSet<String>());

  private ModuleScannerContext() {
  }

  public static ModuleScannerContext create() {
    return new ModuleScannerContext();
  }

  public void enter() {
    context.get().addFirst(this);
  }

  /**
   * Commits and removes the innermost context of this thread, which is not checked to be this one;
   * throws when the thread has none.
   */
  public void exit() {
    ModuleScannerContext msc = context.get().peek();
    if (msc == null) {
      throw new IllegalStateException("context not active");
    }
    msc.saveState();
    context.get().removeFirst();
  }

  public static ModuleScannerContext current() {
    return context.get().peek();
  }

  public void addClasses(Set<Class<?>> classes) {
    for (Class<?> c : classes) {
      tmpClassNames.add(c.getName());
    }
  }

  /**
   * Returns the classes that are new, are changed EJB classes or have a changed class file.
   */
  public Set<Class<?>> getChangedClasses(Set<Class<?>> classes) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (Class<?> c : classes) {
      // A class named com.x.Foo is checked against the path "com/x/Foo.class".
      if (!knownClassNames.contains(c.getName()) || GlassFishReloader.isChangeEjbClassName(c.getName())
        || ArchiveUtil.getCurrentChecker().acceptPath(c.getName().replace('.', '/') + ".class")) {
        result.add(c);
      }
    }
    if (!result.isEmpty()) {
      log.info("Scanning classes '{}'.", result);
    }
    return result;
  }

  /**
   * Replaces the known set rather than adding to it, so classes missing from this scan count as
   * new next time.
   */
  private void saveState() {
    knownClassNames.clear();
    knownClassNames.addAll(tmpClassNames);
    tmpClassNames.clear();
  }

}
