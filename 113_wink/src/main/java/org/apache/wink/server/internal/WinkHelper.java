package org.apache.wink.server.internal;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Called from the code that the Wink processors generate. A reload is asked for on the servlet
 * context: each patched servlet of that context rebuilds its application once per request.
 */
public class WinkHelper {

  private static final String RELOAD_ATTRIBUTE = WinkHelper.class.getName() + ".reload";
  private static final String LISTENER_ATTRIBUTE = WinkHelper.class.getName() + ".listener";

  /**
   * Asks every patched servlet of the context to rebuild its application before its next request.
   */
  public static synchronized void forceReload(ServletContext servletContext) {
    if (servletContext != null) {
      servletContext.setAttribute(RELOAD_ATTRIBUTE, Integer.valueOf(getReloadGeneration(servletContext) + 1));
    }
  }

  /**
   * Counts the reloads asked for on the context; a servlet compares it with the count it last
   * rebuilt at.
   */
  public static int getReloadGeneration(ServletContext servletContext) {
    Object generation = servletContext == null ? null : servletContext.getAttribute(RELOAD_ATTRIBUTE);
    return generation instanceof Integer ? ((Integer) generation).intValue() : 0;
  }

  /**
   * Asks for a reload of the context when the application class or one of its resource or provider
   * classes is reloaded. The listener lives as long as the context holds it.
   */
  public static void watchApplication(final ServletContext servletContext, Object application) {
    if (servletContext == null || application == null) {
      return;
    }
    Set<Class<?>> classes = new HashSet<Class<?>>();
    classes.add(application.getClass());
    Set<?> appClasses = (Set<?>) ReflectionUtil.invoke(application, "getClasses");
    if (appClasses != null) {
      for (Object c : appClasses) {
        classes.add((Class<?>) c);
      }
    }
    ClassEventListenerAdapter listener = new ClassEventListenerAdapter(ClassEventListener.PRIORITY_DEFAULT) {
      public void onClassEvent(int eventType, Class<?> klass) {
        if (eventType == ClassEventListener.EVENT_RELOADED) {
          LoggerFactory.getLogger("Apache-Wink").info("Class {} reloaded, reloading the Wink application", klass.getName());
          forceReload(servletContext);
        }
      }
    };
    servletContext.setAttribute(LISTENER_ATTRIBUTE + "." + application.getClass().getName(), listener);
    ReloaderFactory.getInstance().addClassReloadListener(classes.toArray(new Class<?>[classes.size()]), listener.weak);
  }

  /**
   * The servlet mapping for the @ApplicationPath of the application class, encoded with the
   * server's UriEncoder where it has one: "rest" gives "/rest/*". Null when the class has no such
   * annotation.
   */
  public static String getApplicationPathValue(Class<?> applicationClass, Class<?> uriEncoderClass) throws Exception {
    String path = null;
    for (Annotation a : applicationClass.getAnnotations()) {
      if ("javax.ws.rs.ApplicationPath".equals(a.annotationType().getName())) {
        path = (String) a.annotationType().getMethod("value").invoke(a);
      }
    }
    if (path == null) {
      return null;
    }
    if (uriEncoderClass != null) {
      Method encodePath = uriEncoderClass.getMethod("encodePath", String.class, boolean.class);
      path = (String) encodePath.invoke(null, path, Boolean.TRUE);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    if (path.endsWith("/*")) {
      return path;
    }
    return path.endsWith("/") ? path + "*" : path + "/*";
  }
}
