/*
 * Helpers for web-service reloading: notifying servlet container initializers with the classes
 * recorded for them, and testing a class for a HandlerChain annotation under either the javax or
 * the jakarta package name.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.lang.annotation.Annotation;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;

public class WebServiceUtil {

  public static final Logger log = LoggerFactory.getLogger("GlassFish");

  /**
   * Annotation types are compared by name, so neither API has to be on the classpath.
   */
  private static final String JAVAX_HANDLER_CHAIN_CLASS = "javax.jws.HandlerChain";
  private static final String JAKARTA_HANDLER_CHAIN_CLASS = "jakarta.jws.HandlerChain";
  
  
  /**
   * Notifies each RebelServletContainerInitializer about a reload, passing it the classes
   * recorded for its type in <b>initializerList</b>.
   */
  public static void callServletInitializers(Map<Class<?>, Set<Class<?>>> initializerList,
                                             Iterable<RebelServletContainerInitializer> rebelServletContextInitializers,
                                             RebelServletContext context) {
    if (initializerList != null) {
      log.info("initializerList has {} elements", initializerList.size());
      log.trace("initializerList: {}", initializerList);
    } else {
      // A null map returns before any initializer is notified.
      log.error("Initializers list is null, something went horribly wrong");
      return;
    }
    Iterator<RebelServletContainerInitializer> iterator = rebelServletContextInitializers.iterator();
    while (iterator.hasNext()) {
      RebelServletContainerInitializer initializer = iterator.next();
      // Looked up by the initializer's exact runtime class; an initializer with no entry receives
      // null as its classes.
      Set<Class<?>> classes = initializerList.get(initializer.getClass());
      log.info("Notifying {} with classes {}", initializer, classes);
      initializer.onReload(classes, context);
    }
  }

  /**
   * The flag is cleared only on a match, so the result is true both when no HandlerChain
   * annotation is present and when reading the annotations throws an Exception.
   */
  public static boolean hasNoHandlerChainAnnotation(Class<?> klass) {
    boolean hasNoHandler = true;
    try {
      Annotation[] annotations = klass.getAnnotations();
      for (int i = 0; i < annotations.length; i++) {
        String name = annotations[i].annotationType().getName();
        if (JAKARTA_HANDLER_CHAIN_CLASS.equals(name) || JAVAX_HANDLER_CHAIN_CLASS.equals(name)) {
          hasNoHandler = false;
          break;
        }
      }
    } catch (Exception e) {
      log.error("Error while searching annotation HandlerChain for class {}", klass, e);
    }
    return hasNoHandler;
  }
  
}
