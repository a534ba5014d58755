/*
 * Points WebSphere JSP and resource lookups at replacement files. getJspURL resolves a JSP in one
 * of two ways: for a jar deployment it searches rebel classpath source directories, and otherwise
 * it asks the servlet context that enterFindJspSource stored for the current thread.
 * enterFindJspSource and exitFindJspSource must bracket that lookup. wrapContainer proxies a
 * container so each getEntry result passes through wrapEntry, which may swap the entry for a proxy
 * backed by a real file. isWrappedEntry and getInputStream let callers detect those proxies and
 * read from them.
 */
package org.zeroturnaround.jrebel.websphere;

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
   * Per-thread slot read by getServletContextJspURL; it stays unset except between the enter and
   * exit calls.
   */
  private static final ThreadLocal context = new ThreadLocal();

  public static void enterFindJspSource(Object context) {
    WasJspUtil.context.set(context);
  }

  public static void exitFindJspSource() {
    // Clearing the slot makes later lookups on this thread return the original URL instead of
    // using a stale context.
    context.set(null);
  }

  public static URL getJspURL(URL url, URL deploymentURL, String servletPath)
      throws Exception {
    if (ResourceUtils.isJarURL(deploymentURL)) {
  return getJarJspURL(url, deploymentURL, servletPath);
    } else {
      return getServletContextJspURL(url, deploymentURL, servletPath);
    }
  }

  private static URL getServletContextJspURL(URL url, URL deploymentURL, String servletPath)
      throws Exception {
    Object context = WasJspUtil.context.get();
    // The original URL comes back unchanged when no context was entered, the context is not a
    // RebelServletContext, or it has no replaced resources.
    if (context == null || !(context instanceof RebelServletContext) ||
        !ServletIntegrationFactory.getInstance().hasReplacedResources(
            (RebelServletContext) context)) {
      return url;
    }

    try {
      // servletPath such as "/index.jsp" is resolved as a context resource path, and a null result
      // keeps the original URL.
      URL result = ((RebelServletContext) context).getResource(servletPath);
      if (result == null) {
        return url;
      }

      if (log.isEnabled()) {
        log.log("Replace JSP '" + servletPath + "' ('" + url + "') with '"
            + result + "'.");
      }

      return result;
    } catch (MalformedURLException e) {
      return url;
    }
  }

  private static URL getJarJspURL(URL url, URL deploymentURL, String servletPath)
      throws Exception {
    // Sources are tried in array order, and the first one that accepts the path and holds an
    // existing file wins. For example, a dir of /work/web and a path of "/a.jsp" give
    // /work/web/a.jsp.
    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(deploymentURL);
    if (rebelSources != null) {
      for (int i = 0; i < rebelSources.length; i++) {
        RebelSource rebelSource = rebelSources[i];
        if (rebelSource.acceptPath(servletPath)) {
          File classPathFile = new File(rebelSource.getDir(), servletPath);
          if (classPathFile.exists()) {
            URL result = classPathFile.toURI().toURL();
            if (log.isEnabled()) {
              log.log("Replace JSP '" + servletPath + "' ('" + url + "') with '"
                  + result + "'.");
            }
            return result;
          }
        }
      }
    }
    return url;
  }

  public static Object wrapContainer(
      final Object instance,
      final RebelServletContext context,
      final Class replacement) {

    // The proxy lives in the instance's class loader and implements only the interfaces that the
    // instance's class itself declares.
    final ClassLoader cl = instance.getClass().getClassLoader();
    return Proxy.newProxyInstance(cl, instance.getClass().getInterfaces(), new InvocationHandler() {

      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
          // Only getEntry is intercepted, and its first argument is taken as the String path of
          // the entry.
          if ("getEntry".equals(method.getName()) && args.length > 0) {
            Object entry = method.invoke(instance, args);
            return wrapEntry(entry, context, (String) args[0], replacement, cl);
          }
          else {
            return method.invoke(instance, args);
          }
        }
        catch (InvocationTargetException e) {
          // Unwrapping the reflective exception lets callers see the container's own exception.
          throw e.getCause();
        }
      }
    });
  }

  static Object wrapEntry(Object original, final RebelServletContext context, final String path, final Class replacement, final ClassLoader cl) {
    // This is logged on every call, even when the entry is returned unwrapped.
    log.log("Asking for " + path + " " + MiscUtil.identityToString(original));
    if (context == null) {
      return original;
    }
    if (ServletIntegrationFactory.getInstance().hasReplacedResources(context)) {
      String realPath = ServletIntegrationFactory.getInstance().getRealPath(context, path);
      // The proxy is built only when the real path exists on disk, so a missing replacement keeps
      // the container's original entry.
      if (realPath != null && new File(realPath).exists()) {
        final Object delegate = original;
        final File file = new File(realPath);
        return Proxy.newProxyInstance(cl, new Class[] { replacement, JrResourceEntry.class }, new InvocationHandler() {

          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
              String methodName = method.getName();
              if ("getPath".equals(methodName)) {
                return file.getAbsolutePath();
              }
              else if ("getSize".equals(methodName)) {
                // Size and timestamp are read on each call, so they follow later edits to the
                // file.
                return new Long(file.length());
              }
              else if ("getLastModified".equals(methodName)) {
                return new Long(file.lastModified());
              }
              else if ("getResource".equals(methodName)) {
                return file.toURI().toURL();
              }
              else if ("getInputStream".equals(methodName)) {
                // This is checked again because the file may have been deleted or replaced by a
                // directory after wrapping.
                if (file.exists() && file.isFile()) {
                  return new FileInputStream(file);
                }
                else {
                  return null;
                }
              }
              else if (delegate == null) {
                // No original entry to delegate to; Object methods are answered by the proxy
                if ("equals".equals(methodName)) {
                  return Boolean.valueOf(proxy == args[0]);
                }
                if ("hashCode".equals(methodName)) {
                  return Integer.valueOf(System.identityHashCode(proxy));
                }
                if ("toString".equals(methodName)) {
                  return file.toString();
                }
                // Any other method returns null when there is no original entry.
                return null;
              }
              // Methods not answered from the file are forwarded to the original entry.
              return method.invoke(delegate, args);
            }
            catch (IOException e) {
              // A failed FileInputStream open or URL conversion yields null rather than an
              // exception.
              return null;
            }
            catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }

        });
      }
    }
    return original;
  }

  public static boolean isWrappedEntry(Object e) {
    // Returns true for any JrResourceEntry, which includes every file-backed proxy from wrapEntry.
    return e instanceof JrResourceEntry;
  }

  public static InputStream getInputStream(Object e) {
    // The caller must check isWrappedEntry first or this cast fails; each call on a file-backed
    // proxy opens a new stream, which the caller must close.
    return ((JrResourceEntry) e).getInputStream();
  }

}
