/*
 * Keeps, per servlet context object, a set of scanner listeners in a WeakIdentityHashMap. register
 * files a listener under the given context and, when that context is a JrWrapperServletContext,
 * also under the context it wraps. get tries the given context first, then the wrapped one, and
 * otherwise returns an empty set. Both public methods are synchronized on the class.
 */
package org.zeroturnaround.javarebel.jaxrs;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.JrWrapperServletContext;

public class JrResteasyScannerListenersRegistry {

  private static final Logger jrLogger = LoggerFactory.getLogger("RESTEasy");

  /**
   * synchronizedMap guards single calls; the get-then-put in registerInternal depends on register
   * holding the class lock.
   */
  private static Map<Object, Set<JrResteasyScannerListener>> bootstrapsPerContext = Collections.synchronizedMap(new WeakIdentityHashMap<Object, Set<JrResteasyScannerListener>>());

  public synchronized static void register(Object servletContext, JrResteasyScannerListener jrResteasyScannerListener) {
    registerInternal(servletContext, jrResteasyScannerListener);
    if (servletContext instanceof JrWrapperServletContext) {
      registerInternal(((JrWrapperServletContext) servletContext).jrGetServletContext(), jrResteasyScannerListener);
    }
  }

  private static void registerInternal(Object servletContext, JrResteasyScannerListener jrResteasyScannerListener) {
    // A null context, such as a wrapper with no inner context, registers nothing.
    if (servletContext == null) {
      return;
    }
    jrLogger.info("Registered JrResteasyScannerListener {} for context {}", jrResteasyScannerListener, servletContext);
    Set<JrResteasyScannerListener> scannerListenerSet = bootstrapsPerContext.get(servletContext);
    if (scannerListenerSet == null) {
      scannerListenerSet = WeakUtil.createWeakIdentityHashSet();
      bootstrapsPerContext.put(servletContext, scannerListenerSet);
    }
    scannerListenerSet.add(jrResteasyScannerListener);
  }

  public synchronized static Set<JrResteasyScannerListener> get(Object servletContext) {
    // The default empty set is immutable; a found set is the stored instance itself, so later
    // registrations appear in it.
    Set<JrResteasyScannerListener> jrResteasyBootstraps = Collections.emptySet();
    if (bootstrapsPerContext.containsKey(servletContext)) {
      jrResteasyBootstraps = bootstrapsPerContext.get(servletContext);
    }
    else if (servletContext instanceof JrWrapperServletContext && bootstrapsPerContext.containsKey(((JrWrapperServletContext) servletContext).jrGetServletContext())) {
      jrResteasyBootstraps = bootstrapsPerContext.get(((JrWrapperServletContext) servletContext).jrGetServletContext());
    }
    return jrResteasyBootstraps;
  }
}
