/*
 * Records the constructor and the outermost configuration method calls made on a configuration
 * object, so they can later be replayed on a fresh instance. Each methodEnter must be paired with
 * a methodExit on the same thread; a per-thread Counter tracks nesting so that only the outermost
 * call is recorded. While recording, it registers class, URL, file and resource arguments with
 * WatcherUtil or MonitoredResourceManager. If it opened the monitored configuration itself, it
 * closes it when nesting returns to zero and passes itself to WatcherUtil.setBuilder.
 * __buildTarget replays the recording and returns the last buildSessionFactory result.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;

public class CommonReplayRecorder implements WatchableBuilder {
   protected static final Logger log = LoggerFactory.getLogger("Hibernate");
   /**
    * Nesting state for the current thread; null means no configuration call is in progress on it.
    */
   private static final ThreadLocal<Counter> level = new ThreadLocal();
   protected final ReplayConfConstructor replayConstructor;
   /**
    * Outermost calls in the order they were made, which is the order __buildTarget replays them.
    */
   protected final List<ReplayConfMethod> replayMethods = new ArrayList();

   public CommonReplayRecorder(Constructor<?> constructor, Object[] args) {
      this.replayConstructor = new ReplayConfConstructor(constructor, args);
   }

   public void methodEnter(Method method, Object[] args) {
      log.trace("Configuration method entering: {}", method);
      Counter c = level.get();
      // No counter means this is an outermost call: it is logged, recorded and may open a
      // monitored configuration.
      if (c == null) {
         log.info("Recording: {}, {}", method, this.argumentsArrayToString(args));
         // Standalone when no configuration is open yet, so this recorder owns beginConf and the
         // later endConf.
         c = new Counter(MonitoredResourceManager.getConf() == null);
         level.set(c);
         if (c.standalone) {
            MonitoredResourceManager.beginConf(this);
         }

         this.replayMethods.add(new ReplayConfMethod(method, args));
      }

      // Every enter, nested or not, raises the depth; a missing methodExit would leave the counter
      // set, and later calls on this thread would count as nested and go unrecorded.
      ++c.depth;
      String name = method.getName();
      // buildSessionFactory is recorded but registers no resources.
      if (!"buildSessionFactory".equals(name)) {
         // Methods without arguments have nothing to register.
         if (args.length == 0) {
            return;
         }

         Object firstArg = args[0];
         if (firstArg instanceof Class) {
            // Only classes the reloader reports as reloadable are handed to WatcherUtil.
            if (ReloaderFactory.getInstance().isReloadableClass((Class)firstArg)) {
               WatcherUtil.registerClass((Class)firstArg);
            }
         } else if (firstArg instanceof URL) {
            MonitoredResourceManager.registerConf((URL)firstArg);
         } else if (firstArg instanceof File) {
            // File arguments to methods whose name ends in "Jar" are not registered.
            if (!name.endsWith("Jar")) {
               try {
                  MonitoredResourceManager.registerConf(((File)firstArg).toURI().toURL());
               } catch (MalformedURLException e) {
                  log.error(e);
               }
            }
         } else if (name.endsWith("Resource")) {
            String resName = stripSlashes((String)firstArg);
            Object resURL = null;
            // A second argument is used as the class loader to resolve the resource; otherwise the
            // context loader and then the constructor's loader are tried.
            if (args.length > 1) {
               resURL = ((ClassLoader)args[1]).getResource(resName);
            } else {
               resURL = this.getResourceURL(resName);
            }

            MonitoredResourceManager.registerConf((URL)resURL);
         } else if (name.equals("configure") && args.length == 1) {
            // A String passed to configure is resolved as a class path resource before
            // registering.
            if (firstArg instanceof String) {
               MonitoredResourceManager.registerConf(this.getResourceURL((String)firstArg));
            } else if (firstArg instanceof URL) {
               MonitoredResourceManager.registerConf((URL)firstArg);
            } else if (firstArg instanceof File) {
               try {
                  MonitoredResourceManager.registerConf(((File)firstArg).toURI().toURL());
               } catch (MalformedURLException e) {
               }
            }
         }

      }
   }

   /**
    * Tries the thread context class loader first, then the loader of the recorded constructor's
    * class; returns null if neither finds the path or both loaders are null.
    */
   private URL getResourceURL(String path) {
      path = stripSlashes(path);
      URL resourceURL = null;
      ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
      if (threadClassLoader != null) {
         resourceURL = threadClassLoader.getResource(path);
      }

      if (resourceURL == null) {
         ClassLoader cl = this.replayConstructor.constructor.getDeclaringClass().getClassLoader();
         if (cl != null) {
            resourceURL = cl.getResource(path);
         }
      }

      return resourceURL;
   }

   /**
    * Removes every leading slash, e.g. "//h.xml" becomes "h.xml", because ClassLoader.getResource
    * names are not absolute.
    */
   private static String stripSlashes(String path) {
      while(path.startsWith("/")) {
         path = path.substring(1);
      }

      return path;
   }

   /**
    * Exit for void methods, so a null result is not reported as suspicious.
    */
   public Object methodExit() {
      return this.methodExit((Object)null, true);
   }

   public Object methodExit(Object obj) {
      return this.methodExit(obj, false);
   }

   /**
    * Lowers the depth; at zero a standalone recorder ends its configuration and the thread state
    * is cleared. The local counter is still read afterwards, so setBuilder runs on each standalone
    * exit, nested or outermost.
    */
   protected Object methodExit(Object obj, boolean isVoid) {
      Counter c = level.get();
      // An exit with no matching enter on this thread is logged with a stack trace, and the result
      // is passed through unchanged.
      if (c == null) {
         log.error("Method entering failed somewhere: ", new RuntimeException());
         return obj;
      } else {
         log.trace("Configuration method exiting: " + c.depth);
         if (obj == null && !isVoid) {
            log.info("Configuration method returned null, maybe we got some configuration error?", new RuntimeException());
         }

         --c.depth;
         if (c.depth == 0) {
            if (c.standalone) {
               MonitoredResourceManager.endConf();
            }

            level.set(null);
         }

         if (c.standalone) {
            WatcherUtil.setBuilder(this, obj, null);
         }

         return obj;
      }
   }

   /**
    * Builds a new instance with the recorded constructor, then invokes each recorded method on it
    * in order. A constructor failure is rethrown wrapped in a RuntimeException, while a failing
    * method is logged and skipped. Returns the result of the last buildSessionFactory call, or
    * null if none was recorded.
    */
   public Object __buildTarget() {
      log.debug("Replaying {}", this.replayConstructor.constructor);

      Object target;
      try {
         target = this.replayConstructor.create();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      Object ret = null;
      Iterator it = this.replayMethods.iterator();

      while(it.hasNext()) {
         ReplayConfMethod m = (ReplayConfMethod)it.next();

         try {
            log.debug("Replaying: {}", m.method);
            Object obj = m.run(target);
            if (m.build) {
               ret = obj;
            }
         } catch (Exception e) {
            log.error(e);
         }
      }

      log.debug("Replay done, returning: {}", ret);
      return ret;
   }

   /**
    * Renders a null array or null elements as "null"; elements are appended with no separator
    * between them.
    */
   private String argumentsArrayToString(Object[] args) {
      if (args == null) {
         return "null";
      } else {
         StringBuilder res = new StringBuilder("[");

         for(int i = 0; i < args.length; ++i) {
            res.append(args[i] != null ? args[i] : "null");
         }

         res.append("]");
         return res.toString();
      }
   }

   /**
    * Per-thread nesting record: depth counts open calls, and standalone says whether this recorder
    * opened the monitored configuration.
    */
   static class Counter {
      public final boolean standalone;
      public int depth;

      public Counter(boolean standalone) {
         this.standalone = standalone;
      }
   }

   static class ReplayConfConstructor {
      public final Constructor<?> constructor;
      public final Object[] args;

      public ReplayConfConstructor(Constructor<?> constructor, Object[] args) {
         this.constructor = constructor;
         this.args = args;
      }

      public Object create() throws Exception {
         // Calls the constructor again with the same argument array captured at recording time.
         return this.constructor.newInstance(this.args);
      }
   }

   static class ReplayConfMethod {
      public final Method method;
      public final Object[] args;
      public final boolean build;

      public ReplayConfMethod(Method method, Object[] args) {
         this.method = method;
         this.args = args;
         // Marks calls whose result __buildTarget returns.
         this.build = "buildSessionFactory".equals(method.getName());
      }

      public Object run(Object target) throws Exception {
         return this.method.invoke(target, this.args);
      }
   }
}
