/*
 * Static helpers for the GlassFish integration, all logging to one "GlassFish" logger and keeping
 * no state between calls. callServletInitializers passes a reload on to each reloadable
 * initializer, handing it the class set stored under its exact runtime class.
 * hasNoHandlerChainAnnotation checks a class for a HandlerChain annotation from either the javax
 * or the jakarta package. getWatcher turns the directory entries of a URLClassLoader, plus any
 * rebel sources mapped to its URLs, into one combined watcher, or returns null when it finds
 * nothing to watch.
 */
package org.zeroturnaround.jrebel.core.glassfish.util;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Utility class for handling web services.
 *
 */
public class WebServiceUtil {

  /** Logger.  */
  public static final Logger log = LoggerFactory.getLogger("GlassFish");

  /**
   * Call each matching initializer with initializedClasses every time.
   *
   * @param initializerList Hash table that maps initializers to classes.
   * @param rebelServletContextInitializers Iterator for reloadapble { @link RebelServletContainerInitializer }.
   * @param ctx Servlet context.
   */
  public static void callServletInitializers(
    Map<Class<?>, Set<Class<?>>> initializerList,
    Iterable<RebelServletContainerInitializer> rebelServletContextInitializers,
    RebelServletContext ctx) {

    // With a null map no initializer is notified at all; only the error is logged.
    if (initializerList != null) {
      log.info("initializerList has {} elements", initializerList.size());
      log.trace("initializerList: {}", initializerList);

      for (RebelServletContainerInitializer initializer : rebelServletContextInitializers) {
        // The lookup uses the initializer's exact runtime class, so an initializer with no entry
        // in the map gets null as its class set.
        Set<Class<?>> classes = initializerList.get(initializer.getClass());
        log.info("Notifying {} with classes {}", initializer, classes);
        initializer.onReload(classes, ctx);
      }
    } else {
      log.error("Initializers list is null, something went horribly wrong");
    }
  }


  /** @HandlerChain annotation FQCN. */
  private static final String JAVAX_HANDLER_CHAIN_CLASS = "javax.jws.HandlerChain";
  private static final String JAKARTA_HANDLER_CHAIN_CLASS = "jakarta.jws.HandlerChain";

  public static boolean hasNoHandlerChainAnnotation(Class<?> klass) {
    try {
      Annotation[] annotations = klass.getAnnotations();
      for (int i = 0; i < annotations.length; i++) {
        String name = annotations[i].annotationType().getName();
        // Annotation types are matched by name rather than by Class object, so neither
        // HandlerChain API has to be loadable from this class loader.
        if (JAKARTA_HANDLER_CHAIN_CLASS.equals(name) || JAVAX_HANDLER_CHAIN_CLASS.equals(name)) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      log.error("Error while searching annotation HandlerChain for class {}", klass, e);
      return true; // better to scan than not
    }
  }

  public static Watcher getWatcher(ClassLoader classLoader) {
    // Any other loader type, and a null loader, falls through to return null, so callers must
    // handle the case where there is no watcher.
    if (classLoader instanceof URLClassLoader) {
      List<Watcher> watchers = new ArrayList<Watcher>();
      URLClassLoader ucl = (URLClassLoader) classLoader;
      URL[] urls = ucl.getURLs();

      for (URL url : urls) {
        if (ResourceUtils.isFileURL(url)) {
          File f = ResourceUtils.getFile(url);
          // Only URLs that resolve to an existing directory are watched for class files here; jars
          // and missing paths are skipped, but they are still checked for rebel sources below.
          if (f != null && f.isDirectory()) {
            watchers.add(DirWatcher.make(f, ClassFilePathFilter.INSTANCE));
          }
        }

        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
        if (sources != null) {
          for (RebelSource rebelSource : sources) {
            // Each source directory gets the class-file filter combined with that source's own
            // path filter.
            PathFilter filter = MultiPathFilter.make(ClassFilePathFilter.INSTANCE, new RebelSourcePathFilter(rebelSource));
            watchers.add(DirWatcher.make(rebelSource.getDir(), filter));
          }
        }
      }
      // Example: URLs for a classes directory and a jar with no rebel sources give one DirWatcher
      // wrapped in a MultiWatcher, while no directories and no sources give null.
      if (watchers.size() != 0) {
        return MultiWatcher.make(watchers);
      }
    }

    return null;
  }
}
