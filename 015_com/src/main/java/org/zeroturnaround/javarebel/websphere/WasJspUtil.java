/*
 * Resolves JSP sources to replacement locations and wraps resource containers so that their
 * entries can be served from replacement files. getJspURL chooses a path by the rebel URL. For a
 * jar URL it searches the rebel classpath sources for an existing file. Otherwise it asks the
 * servlet context that enterFindJspSource stored for the current thread. Either way it falls back
 * to the source URL. wrapContainer returns a proxy whose getEntry results pass through wrapEntry,
 * which backs an entry with a real file when one exists. isWrappedEntry and getInputStream let
 * callers detect and read such entries.
 */
package org.zeroturnaround.javarebel.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class WasJspUtil {

  private static final Logger log = LoggerFactory.getLogger("WAS-JSP");

  /**
   * This per-thread context is filled by enterFindJspSource and emptied by exitFindJspSource. The
   * two calls must bracket getJspURL on the same thread, or the servlet-context branch sees no
   * context.
   */
  private static final ThreadLocal<Object> context = new ThreadLocal<Object>();

  public static void enterFindJspSource(Object servletContext) {
    context.set(servletContext);
  }

  public static void exitFindJspSource() {
    context.set(null);
  }

  public static URL getJspURL(URL sourceURL, URL rebelURL, String path) throws Exception {
    if (ResourceUtils.isJarURL(rebelURL)) {
      return getJarJspURL(sourceURL, rebelURL, path);
    }
    return getServletContextJspURL(sourceURL, rebelURL, path);
  }

  private static URL getServletContextJspURL(URL sourceURL, URL rebelURL, String path) throws Exception {
    Object servletContext = context.get();
    // Falls back to sourceURL when no context is set, when it is not a RebelServletContext, or
    // when it has no replaced resources.
    if (servletContext != null && servletContext instanceof RebelServletContext)
      if (ServletIntegrationFactory.getInstance().hasReplacedResources((RebelServletContext) servletContext)) {
        try {
          URL url = ((RebelServletContext) servletContext).getResource(path);
          // A null resource means the context has nothing at this path, so the original URL is
          // kept.
          if (url == null) {
            return sourceURL;
          }
          if (log.isEnabled()) {
            log.log("Replace JSP '" + path + "' ('" + sourceURL + "') with '" + url + "'.");
          }
          return url;
        } catch (MalformedURLException e) {
          // keep the original URL
        }
      }
    return sourceURL;
  }

  private static URL getJarJspURL(URL sourceURL, URL rebelURL, String path) throws Exception {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rebelURL);
    if (sources != null) {
      // Sources are tried in array order, and the first one that accepts the path and holds an
      // existing file wins. For example, with two accepting sources where only the second
      // directory contains the file, the second one is used.
      for (int i = 0; i < sources.length; i++) {
        RebelSource rebelSource = sources[i];
        if (rebelSource.acceptPath(path)) {
          // The JSP path is resolved relative to the directory of the source.
          File f = new File(rebelSource.getDir(), path);
          if (f.exists()) {
            URL url = f.toURI().toURL();
            if (log.isEnabled()) {
              log.log("Replace JSP '" + path + "' ('" + sourceURL + "') with '" + url + "'.");
            }
            return url;
          }
        }
      }
    }
    return sourceURL;
  }

  public static Object wrapContainer(final Object instance, final RebelServletContext servletContext, final Class<?> classResourceEntry) {
    // The proxy is defined in the class loader of the instance. It implements only the interfaces
    // that the class of the instance declares directly, so interfaces inherited from superclasses
    // are not exposed.
    final ClassLoader ccl = instance.getClass().getClassLoader();
    return Proxy.newProxyInstance(ccl, instance.getClass().getInterfaces(), new InvocationHandler() {

      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
          // Only getEntry calls with at least one argument are rerouted. The first argument is
          // cast to String and used as the entry path.
          if ("getEntry".equals(method.getName()) && (args.length > 0)) {
            return wrapEntry(method.invoke(instance, args), servletContext, (String) args[0], classResourceEntry, ccl);
          }
          return method.invoke(instance, args);
        } catch (InvocationTargetException t) {
          // Rethrows the exception of the target method itself, so callers never see the
          // reflection wrapper.
          throw t.getCause();
        }
      }
    });
  }

  static Object wrapEntry(final Object entry, final RebelServletContext servletContext, final String path, final Class<?> classResourceEntry, final ClassLoader ccl) {
    log.info("Asking for {} {}", path, MiscUtil.identityToString(entry));
    // Without a context, or when the context has no replaced resources, the container's own entry
    // is returned unchanged.
    if ((servletContext == null) || (!ServletIntegrationFactory.getInstance().hasReplacedResources(servletContext))) {
      return entry;
    }

    // Maps the path to a real file system path. When there is no mapping or the file does not
    // exist, the original entry is kept.
    String filePath = ServletIntegrationFactory.getInstance().getRealPath(servletContext, path);
    if ((filePath == null) || !new File(filePath).exists()) {
      return entry;
    }

    final Object originalEntry = entry;
    final File file = new File(filePath);

    // The proxy implements both the container's entry type and JrResourceEntry, so isWrappedEntry
    // recognizes it and getInputStream can read it through the marker interface.
    return Proxy.newProxyInstance(ccl, new Class[] {
        classResourceEntry,
        JrResourceEntry.class
    }, new InvocationHandler() {

      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
          String methodName = method.getName();
          // Path, size, modification time, URL and stream are read from the file at call time, so
          // later edits to the file show through.
          if ("getPath".equals(methodName)) {
            return file.getAbsolutePath();
          }
          if ("getSize".equals(methodName)) {
            return file.length();
          }
          if ("getLastModified".equals(methodName)) {
            return file.lastModified();
          }
          if ("getResource".equals(methodName)) {
            return file.toURI().toURL();
          }
          if ("getInputStream".equals(methodName)) {
            // If the file has since disappeared or is a directory, the result is null. An
            // IOException while opening the stream also ends in null through the catch below.
            if (file.exists() && file.isFile()) {
              return new FileInputStream(file);
            }
            return null;
          }
          // Without an original entry, Object methods are answered by the proxy and all other
          // calls yield null instead of delegating.
          if (originalEntry == null) {
            if ("equals".equals(methodName)) {
              return proxy == args[0];
            }
            if ("hashCode".equals(methodName)) {
              return System.identityHashCode(proxy);
            }
            if ("toString".equals(methodName)) {
              return file.toString();
            }
            return null;
          }
          // Every other method is delegated to the original entry.
          return method.invoke(originalEntry, args);
        } catch (IOException e) {
          return null;
        } catch (InvocationTargetException t) {
          throw t.getCause();
        }
      }
    });
  }

  public static boolean isWrappedEntry(Object entry) {
    // True for proxies built by wrapEntry, because they implement JrResourceEntry.
    return (entry instanceof JrResourceEntry);
  }

  public static InputStream getInputStream(Object entry) {
    // Callers must check isWrappedEntry first, because any other object makes this cast throw
    // ClassCastException.
    return ((JrResourceEntry) entry).getInputStream();
  }
}
