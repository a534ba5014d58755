/*
 * Rebuilds a rewritten JAXB context in place when classes it binds have been reloaded. Each
 * instrumented context holds one reloader. On each checked call, `checkAndReload` takes the
 * classes reloaded for this context from `ReloadedClassCollector` and keeps only the context's
 * bean classes. If any remain, it builds a new context through `jrNewInstance` and copies its
 * non-static fields, except the two added ones, into the existing object. Callers holding the old
 * reference therefore see the rebuilt state.
 */
package org.zeroturnaround.javarebel.integration.jaxb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;

public class JaxbContextReloader {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private final JrContext jrContext;
  private List<Field> updatableFields;

  private JaxbContextReloader(JrContext jrContext) {
    this.jrContext = jrContext;
    log.trace("Create context '{}'", MiscUtil.identityToString(jrContext));
    // consume initial class set
    ReloadedClassCollector.getReloadedClasses(jrContext);
  }

  /**
   * Any object not implementing `JrContext` yields `null`, and the injected guard then skips every
   * check for it.
   */
  public static JaxbContextReloader create(Object ctx) {
    if (!(ctx instanceof JrContext)) {
      return null;
    }
    JrContext jrContext = (JrContext) ctx;
    return new JaxbContextReloader(jrContext);
  }

  /**
   * The field list is built once, under this reloader's lock, and reused. It holds only fields
   * declared directly on the runtime class; superclass fields are not in it.
   */
  private synchronized List<Field> getUpdateableFields(JrContext jrContext) {
    if (updatableFields == null) {
      Field[] declaredFields = jrContext.getClass().getDeclaredFields();
      updatableFields = new ArrayList<Field>(declaredFields.length);
      for (Field declaredField : declaredFields) {
        if (!Modifier.isStatic(declaredField.getModifiers())
            && !"__reloader".equals(declaredField.getName())
            && !"jrConstructorArgs".equals(declaredField.getName())) {
          // suspend direct access checks
          ReflectionUtil.setAccessible(declaredField);
          updatableFields.add(declaredField);
        }
      }
    }
    return updatableFields;
  }

  public void checkAndReload() throws Exception {
    Set<Class<?>> affectedClasses = ReloadedClassCollector.getReloadedClasses(jrContext).keySet();

    // check if need to reload
    if (affectedClasses.size() == 0) {
      return;
    }
    // Narrows the set to classes this context actually binds. Reloads of unrelated classes return
    // without rebuilding.
    affectedClasses.retainAll(jrContext.jrGetBeanClasses());
    if (affectedClasses.size() == 0) {
      return;
    }
    StopWatch sw = log.createStopWatch("JaxB#reload");
    try {
      log.info("Rebuilding context: {} with classes: {}", MiscUtil.identityToString(jrContext), affectedClasses);
      long ts = System.currentTimeMillis();
      JrContext newContext = jrContext.jrNewInstance();
      // Fields are read from the fresh context and written into the old one, so the object the
      // application already holds takes over the new state.
      for (Field declaredField : getUpdateableFields(newContext)) {
        declaredField.set(jrContext, declaredField.get(newContext));
      }
      log.info("Rebuilding context finished '{}' took {} ms", MiscUtil.identityToString(jrContext), System.currentTimeMillis() - ts);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // The error is logged and rethrown, so the instrumented method's caller sees the failure.
      // The stopwatch is stopped in `finally` either way.
      throw e;
    } finally {
      sw.stop();
    }
  }
}
