package org.zeroturnaround.jrebel.core.glassfish;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.core.glassfish.util.ArchiveUtil;

public class ModuleScannerContext {
  private static final Logger log = LoggerFactory.getLogger("GlassFish");

  /**
   * Per-thread list with the innermost context first.
   */
  private static final ThreadLocal<LinkedList<ModuleScannerContext>> context = new ThreadLocal<LinkedList<ModuleScannerContext>>() {
    @Override
    protected LinkedList<ModuleScannerContext> initialValue() {
      return new LinkedList<ModuleScannerContext>();
    }
  };

  private final Set<String> knownClassNames = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Names gathered during the current scan. On exit they replace the known names.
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
   * Saves and removes whichever context is innermost, which may not be this one. Throws when no
   * context is active.
   */
  public void exit() {
    ModuleScannerContext msc = context.get().peek();
    if(msc == null) {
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
   * A class is returned if it is reloadable and either was not in the last finished scan, is a
   * changed EJB class, or the checker accepts its class file path. For example, a.B becomes
   * "a/B.class".
   */
  public Set<Class<?>> getChangedClasses(Set<Class<?>> classes) {

    Set<Class<?>> result = new HashSet<Class<?>>();

    classLoop:
    for (Class<?> c : classes) {

      if (!ReloaderFactory.getInstance().isReloadableClass(c)) {
        // not reloadable, skip
        continue classLoop;
      }

      if (knownClassNames.contains(c.getName())) {
        // there is already a class with this name in known classes, this class should be scanned only if it has changed.
        if (!GlassFishReloader.isChangeEjbClassName(c.getName())) {
          // there is a known class, check with the content
          boolean changed = ArchiveUtil.getCurrentChecker().acceptPath(c.getName().replace('.', '/') + ".class");
          if (!changed) {
            // no change, skip it
            continue classLoop;
          }
        }
      }
      // this is new class or already scanned class, but it has been changed lately -> add it to result
      result.add(c);
    }
    if (!result.isEmpty()) {
      log.info("Scanning classes '{}'.", result);
    }
    return result;
  }

  /**
   * The known names are replaced, not merged, so a class left out of this scan counts as new next
   * time.
   */
  private void saveState() {
    knownClassNames.clear();
    knownClassNames.addAll(tmpClassNames);
    tmpClassNames.clear();
  }

}
