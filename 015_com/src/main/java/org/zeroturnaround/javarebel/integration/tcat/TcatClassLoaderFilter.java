/*
 * Decides whether a class loader belongs to a Tcat web application. Only a loader whose class is
 * exactly WebappClassLoader qualifies, and it matches when it can find one of the marker classes
 * as a resource. Loaders found not to match are remembered so later calls skip the lookup, while
 * matches are not cached and are probed again each time.
 */
package org.zeroturnaround.javarebel.integration.tcat;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class TcatClassLoaderFilter implements ClassLoaderFilter {

  private static final Logger log = LoggerFactory.getInstance();

  private static final String TOMCAT_WEB_CLASS_LOADER = "org.apache.catalina.loader.WebappClassLoader";

  private static final String[] TCAT_CLASSES = new String[] {
    "com.mulesoft.tcat.monitoring.tomcat.TcatServlet",
    "org.mule.galaxy.web.ConfigurableDispatcherServlet"
  };

  /**
   * Synchronized so concurrent matches calls can share it; weak identity semantics compare loaders
   * by reference and let loaders no longer referenced elsewhere be collected.
   */
  private static final Set<ClassLoader> nonTcatLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakIdentityHashSet());

  public boolean matches(ClassLoader loader) {
    // The exact runtime class name is compared, so subclasses of WebappClassLoader do not match.
    if (!TOMCAT_WEB_CLASS_LOADER.equals(loader.getClass().getName())) {
      return false;
    }

    if (nonTcatLoaders.contains(loader)) {
      return false;
    }

    // findResource searches only this loader's own URLs, not its parents.
    URLClassLoader urlLoader = (URLClassLoader)loader;
    for (int i = 0; i < TCAT_CLASSES.length; i++) {
      String className = TCAT_CLASSES[i];
      final String resourceName = className.replace('.', '/') + ".class";

      try {
        if (urlLoader.findResource(resourceName) != null) {
          if (log.isEnabled()) {
            log.log("TCat class loader detected due to class '" + className + "@" + MiscUtil.identityToString(loader));
          }
          return true;
        }
      } catch (Throwable e) {
        log.log("JRebel failed to check existance of class '" + className + "' in " + MiscUtil.identityToString(loader));
        log.error(e);
      }
    }
    nonTcatLoaders.add(loader);
    return false;

  }

}
