/*
 * Static registry that loads, enables and starts plugins. Class initialisation seeds
 * enabledPluginIds from plugins/plugin.properties. initPlugins submits tasks for plugin jars and
 * then runs them in order. registerPlugin reads a jar's JavaRebel-Plugin manifest attribute,
 * validates and instantiates that class, and stores the plugin and its RebelClassLoader in two
 * maps keyed by class name. collectPluginsFor merges the resource sources of enabled plugins whose
 * dependency check passes for a class loader. startPlugins and startBootPlugins instantiate plugin
 * classes and run preinit, recording the classes they start in startedClasses.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Keeps track of all loaded plugins.
 */
public class PluginManager {

  private static final RebelLog log = RebelLog.getInstance("Core");

  /**
   * Maps the manifest's plugin class name to the Plugin instance. registerPlugin checks
   * containsKey here, so a class name is registered at most once.
   */
  private final static Map loadedPlugins = Collections.synchronizedMap(new HashMap());

  /**
   * Maps the plugin class name to the RebelClassLoader that loaded it. It is written together with
   * loadedPlugins, and getTotalSize sums over its values.
   */
  private final static Map pluginLoaders = Collections.synchronizedMap(new HashMap());

  /**
   * Classes that startPlugin has started, held as weak keys so that unreachable classes can drop
   * out. The value is always TRUE, and only the key is consulted.
   */
  private final static Map startedClasses = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Ids switched on by plugin.properties or by registerPlugin with enabled=true. isEnabled reads
   * it only when no rebel.<id> property is set.
   */
  private final static Set enabledPluginIds = Collections.synchronizedSet(new HashSet());

  /**
   * Read and written only inside the synchronized startBootPlugins, so boot plugins start at most
   * once.
   */
  private static boolean bootStarted = false;

  static {
    // Null means the file was missing, empty or unreadable. In that case no id is enabled from
    // properties.
    Properties properties = loadPluginProperties();
    if (properties == null) {
      log.info("Could not find plugin.properties - all plugins are disabled by default");
    } else {
      Iterator it = properties.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        String pluginId = (String) entry.getKey();
        String value = (String) entry.getValue();
        // Values are matched as substrings, so one value can name several platforms. For example,
        // "win mac" enables the id on Windows and on Mac but not on Linux, and "true" enables it
        // everywhere.
        if ((value.indexOf("true") != -1)
            || ((value.indexOf("win") != -1) && RebelJarUtil.isWindows())
            || ((value.indexOf("mac") != -1) && RebelJarUtil.isMac())
            || ((value.indexOf("linux") != -1) && RebelJarUtil.isLinux())) {
          enabledPluginIds.add(pluginId);
        }
      }
    }
  }

  private static Properties loadPluginProperties()

  {
    Properties p = new Properties();
    loadPropertiesFrom(p, "plugins/plugin.properties");

    // An empty result becomes null so the initializer can log it. A present but empty file
    // therefore behaves like a missing one.
    if (p.isEmpty()) {
      p = null;
    }
    return p;
  }

  private static void loadPropertiesFrom(Properties p, String fileName)

  {
    InputStream in = null;
    try {
      in = ClassLoader.getSystemResourceAsStream(fileName);
      if (in != null) {
        // The file is looked up through the system class loader only. If it is not found, p stays
        // untouched.
        p.load(in);
      }
    } catch (Throwable t) {
      // This runs during class initialisation, and throwing here would fail it. Every Throwable is
      // therefore logged instead.
      log.errorEcho(null, t);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * Loads the plugins listed in the rebel.plugins property, the plugin jars in the
   * plugins directory next to the rebel jar and, if enabled, the plugins embedded
   * in the rebel jar.
   *
   * @param parallel whether to use one thread per available processor
   */
  public static void initPlugins(boolean parallel) {
    PerfTimer psw =
        PerfTimer.createStopWatch("initDependentPlugins");

    int threadCount = parallel ? Runtime.getRuntime().availableProcessors() : 1;
    TaskExecutor pool = TaskPoolFactory.create(threadCount);

    try {
      List pendingTasks = new ArrayList();

      // from rebel.plugins property
      {
        String property = PropertyReader.getProperty("rebel.plugins");
        if (property != null) {
          // Entries are split on commas and taken as file paths. They are not trimmed, so "a.jar,
          // b.jar" yields a second path starting with a space.
          String[] fileNames = property.split(",");
          for (int i = 0; i < fileNames.length; i++) {
            try {
              URL u = new File(fileNames[i]).toURI().toURL();

              // Jars from the property get a UrlScanTask, while jars from the plugins directory
              // get a UrlReloadTask.
              pendingTasks.add(pool.submit(new UrlScanTask(u), null));
            } catch (MalformedURLException ex) {
              // A path that cannot become a URL aborts the whole method. The finally block still
              // stops the timer and shuts down the pool.
              throw RebelJarUtil.logAndRethrow(ex);
            }
          }
        }
      }

      // plugins/ directory
      {
        File rebelPath = RebelJarUtil.getRebelJarPath();
        // The plugins directory is the sibling of the jar returned by getRebelJarPath.
        File folder = new File(rebelPath.getParentFile(), "plugins");
        if (folder.exists()) {
          File[] files = folder.listFiles();
          for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Only regular files whose names end in ".jar" (case-sensitive) are taken.
            // Subdirectories are not searched.
            if (f.isFile() && f.getName().endsWith(".jar")) {
              try {
                URL u = f.toURI().toURL();

                pendingTasks.add(pool.submit(new UrlReloadTask(u), null));
              } catch (MalformedURLException ex) {
                throw RebelJarUtil.logAndRethrow(ex);
              }
            }
          }
        }
      }

      // embedded plugins
      {
        if (RebelEnvironment.isLoadEmbeddedPlugins()) {
          File rebelPath = RebelJarUtil.getRebelJarPath();
          // The visitor receives pendingTasks and the pool, so any tasks it submits join the same
          // list that is run below.
          ZipUtil.walk(rebelPath, new PluginJarVisitor(rebelPath, pendingTasks, pool));
        }
      }

      // Tasks run in submission order: property jars, then the plugins directory, then embedded
      // jars. Each element is cast to PluginTask.
      for (Iterator i = pendingTasks.iterator(); i.hasNext();) {
        PluginTask m = (PluginTask) i.next();

        try {
          m.run();
        } catch (Exception e) {
          RebelJarUtil.logAndRethrow(e);
        }
      }
    } finally {
      if (psw != null) {
        psw.stop();
      }

      // Runs even when an exception leaves the method early.
      pool.shutdown();
    }
  }

  private static void loadPlugin(URL u, boolean enabled) {
    // Every load goes through registerPlugin with verifyBypass=true.
    registerPlugin(u, enabled, true);
  }

  private static void registerPlugin(URL u, boolean enabled, boolean verifyBypass) {
    // The monitor stays entered for the whole registration and is exited in the outer finally,
    // including after the early returns.
    MonitorFacade.enter();
    boolean success = false;
    try {
      PerfTimer psw = PerfTimer.createStopWatch("plugin#createLoader");
      RebelClassLoader rcl;
      try {
        rcl = new RebelClassLoader(u, verifyBypass);
      } catch (Throwable e) {
        PluginManager.log.errorEcho("Failed to read a plugin from " + u, e);
        return;
      } finally {
        if (psw != null) {
          psw.stop();
        }
      }

      // This lookup happens while MonitorFacade is active, which PluginJar.getLocalResource
      // requires before it returns the manifest.
      Resource res = rcl.getResourceSource().getLocalResource(JarFile.MANIFEST_NAME);

      if (res == null) {
        log.error("Manifest missing for plugin " + u);
        return;
      }

      InputStream is = new ByteArrayInputStream(res.getBytes());

      psw = PerfTimer.createStopWatch("plugin#load");
      try {
        Manifest manifest = new Manifest(is);

        if (manifest.getMainAttributes() != null
            && manifest.getMainAttributes().getValue("JavaRebel-Plugin") != null) {

          String pluginClass = manifest.getMainAttributes().getValue("JavaRebel-Plugin");

          // A class name that is already registered is skipped silently. success stays false, so
          // this second loader gets execute below.
          if (!loadedPlugins.containsKey(pluginClass)) {
            try {
              log.info("Found dependent plugin '" + pluginClass + "' from " + u);

              // validate the plugin class bytes before loading it
              byte[] pluginBytes =
                  rcl.getResourceBytes(pluginClass.replace('.', '/') + ".class");
              InternalFactory.getInstance().getPluginIntegration().validatePlugin(pluginBytes);

              // newInstance needs an accessible no-argument constructor. Any failure lands in the
              // Throwable catch, is logged, and leaves the plugin unregistered.
              Plugin plugin = (Plugin) rcl.loadClass(pluginClass).newInstance();
              if (enabled) {
                // enabled adds the plugin's own id, which may differ from its class name.
                String pluginId = plugin.getId();
                enabledPluginIds.add(pluginId);
              }
              // Both maps are written only after instantiation succeeds, so they always hold the
              // same keys.
              loadedPlugins.put(pluginClass, plugin);
              pluginLoaders.put(pluginClass, rcl);

              success = true;
            } catch (UnsupportedClassVersionError e) {
              log.info("Failed to load a plugin from " + u + ": " + e.getMessage());
              log.info(e.getClass().getName() + ": " + e.getMessage());
            } catch (Throwable e) {
              log.errorEcho("Failed to load a plugin from " + u, e);
            }
          }

        }

      } catch (IOException e) {
        // An unreadable manifest propagates as the rethrown exception, after the finally below has
        // run.
        throw RebelJarUtil.logAndRethrow(e);
      } finally {
        if (psw != null) {
          psw.stop();
        }

        StreamUtil.closeQuietly(is);
        try {
          // execute is called only on loaders that yielded no registered plugin. Registered
          // loaders are kept in pluginLoaders.
          if (!success) {
            rcl.execute();
          }
        } catch (IOException e) {
          log.error(null, e);
        }
      }
    } finally {
      MonitorFacade.exit();
    }
  }

  /**
   * Asks every loaded plugin whether it applies to ldr and cp. Enabled plugins that pass add their
   * class name to the returned set and their loader's resource source to one combined source, in
   * the map's iteration order.
   */
  public static ResourceHolder collectPluginsFor(ClassLoader ldr, ClassResourceSource cp) {
    List jars = new ArrayList();

    Set pluginIds = new HashSet();
    Set frameworkNames = new HashSet();

    // Search for dependent plugins
    for (Iterator it = loadedPlugins.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();

      try {
        Plugin plugin = (Plugin) entry.getValue();

        if (checkPluginDependencies(plugin, ldr, cp)) {
          // The returned set holds class names, but enablement is checked by plugin id.
          if (!isDisabled(plugin.getId())) {
            pluginIds.add(plugin.getClass().getName());
            jars.add(((RebelClassLoader) pluginLoaders.get(entry.getKey())).getResourceSource());
          }

          // Framework names are recorded for every plugin that passes, enabled or not. For
          // example, com.x.SpringPlugin becomes SpringPlugin and then Spring.
          String frameworkName = plugin.getClass().getName();
          if (frameworkName.indexOf('.') > -1) {
            frameworkName = frameworkName.substring(frameworkName.lastIndexOf('.') + 1);
          }
          if (frameworkName.toLowerCase(Locale.ENGLISH).indexOf("plugin") != -1) {
            frameworkName = frameworkName.substring(0, (frameworkName.toLowerCase()).indexOf("plugin"));
          }
          if (StringUtils.isValidName(frameworkName)) {
            frameworkNames.add(frameworkName);
          }
        }

      } catch (Throwable e) {
        // A plugin whose check throws is logged and skipped, and the others are still collected.
        PluginManager.log.errorEcho("Failed to load a plugin from " + entry.getKey(), e);
      }

    }

    if (RebelEnvironment.isUsageReporting()) {
      LicensePreferences.addUsedFrameworks(frameworkNames);
    }

    return new ResourceHolder(pluginIds,
        CompositeResourceSource.combine((ResourceSource[]) jars.toArray(new ResourceSource[jars.size()]))
    );
  }


  public static Collection getPlugins() {
    return loadedPlugins.values();
  }

  /**
   * An explicit rebel.<id> property decides alone. For example, rebel.foo=false disables foo even
   * if it is listed. Otherwise the id must be in enabledPluginIds and embedded plugin loading must
   * be on. A null id is never enabled.
   */
  public static boolean isEnabled(String pluginId) {
    if (pluginId == null) {
      return false;
    }

    if (PropertyReader.getProperty("rebel." + pluginId) != null) {
      return PropertyReader.isTrueProperty("rebel." + pluginId);
    }

    return enabledPluginIds.contains(pluginId)
        && RebelEnvironment.isLoadEmbeddedPlugins();
  }

  public static boolean isDisabled(String pluginId) {
    return !isEnabled(pluginId);
  }

  /**
   * Returns false only when c was already recorded as started; every other path returns true. A
   * disabled class, or one that fails before it is recorded, is tried again on a later call. The
   * force flag bypasses isEnabled.
   */
  public static boolean startPlugin(ClassLoader ldr, Class c, boolean force) {
    if (startedClasses.containsKey(c)) {
      return false;
    }
    try {
      String className = c.getName();
      String desc = describeSource(c);
      // A new instance is created on each call, even when the plugin then turns out to be
      // disabled.
      Plugin plugin = (Plugin) c.newInstance();
      String pluginId = null;
      try {
        pluginId = plugin.getId();
      } catch (AbstractMethodError e) {
        // plugin does not implement getId, the id stays null
      }
      if (force || isEnabled(pluginId)) {
        log.info("Started plugin " + className + " from " + desc + " in " + RebelJarUtil.identityToString(ldr));
        // c is recorded before preinit, so a class whose preinit throws still counts as started.
        startedClasses.put(c, Boolean.TRUE);
        IntegrationUsages.addPlugin(ldr, c.getName());

        PerfTimer psw = PerfTimer.createStopWatch("plugin#preinit");
        try {
          plugin.preinit();
        } finally {
          if (psw != null) {
            psw.stop();
          }
        }
      }
    } catch (Throwable t) {
      String msgPrefix = "Failed to start a plugin " + c.getName() + " in " + RebelJarUtil.identityToString(ldr);
      log.errorEcho(msgPrefix, t);
    }
    return true;
  }

  private static String describeSource(Class c) {
    // The source URL of a jrjar: class is preferred, then the local jar file path; otherwise the
    // result is "[unknown]".
    String desc = "[unknown]";
    try {
      URL cu = RebelJarUtil.getUrlForClass(c);
      URL jar = JrJarResource.resolveJarUrl(cu);
      if (jar != null) {
        desc = jar.toString();
      } else {
        File jar2 = RebelJarUtil.getJarFileForURL(cu);
        if (jar2 != null) {
          desc = jar2.getPath();
        }
      }
    } catch (Exception ie) {
      // the location is only used for logging
    }
    return desc;
  }

  /**
   * bootStarted is set before any plugin starts, so a failing boot plugin is not retried.
   * Candidates are forced against the system class loader, bypassing isEnabled.
   */
  public synchronized static void startBootPlugins() {
    if (bootStarted) {
      return;
    }
    bootStarted = true;

    ClassLoader sysLdr = RebelJarUtil.getSystemClassLoader();
    Collection pluginCandidates = InternalFactory.getInstance().getPluginIntegration().getBootPluginClasses();
    if (pluginCandidates != null) {
      for (Iterator i = pluginCandidates.iterator(); i.hasNext();) {
        Class cls = (Class) i.next();

        startPlugin(sysLdr, cls, true);
      }
    }
  }

  public static void startPlugins(ClassLoader ldr, Set pluginClasses) {
    // Every call first makes sure that boot plugins have been started.
    startBootPlugins();

    // A single plugin class may be forced with rebel.plugin
    String singlePlugin = PropertyReader.getProperty("rebel.plugin");

    // Load this class through the given class loader
    if ((singlePlugin != null) || !pluginClasses.isEmpty()) {
      try {
        // ownerClass is set to PluginManager.class on first use. Its name is then loaded through
        // ldr only when there is something to start.
        Class c = PluginManager.ownerClass;
        if (c == null) {
          c = PluginManager.class;
          PluginManager.ownerClass = c;
        }

        ldr.loadClass(c.getName());
      } catch (ClassNotFoundException cnfe) {
        // not visible to this class loader
      } catch (Throwable t) {
        log.error("Failed to load", t);
      }
    }

    //start single plugin
    MonitorFacade.enter();
    try {
      if (singlePlugin != null) {
        try {

          // The rebel.plugin class is forced, bypassing isEnabled, and runs while MonitorFacade is
          // entered.
          Class c = ldr.loadClass(singlePlugin);
          startPlugin(ldr, c, true);
        } catch (ClassNotFoundException e) {
          // not visible to this class loader
        } catch (Throwable t) {
          PluginManager.log.errorEcho("Failed to start a plugin " + singlePlugin, t);
        }
      }
    } finally {
      MonitorFacade.exit();
    }

    for (Iterator it = pluginClasses.iterator(); it.hasNext();) {
      String pluginClass = (String) it.next();
      try {
        Class c = ldr.loadClass(pluginClass);

        //start the plugin only if its class was loaded by this class loader
        if (c.getClassLoader() == ldr) {
          startPlugin(ldr, c, false);

        } else {
          if (log.isInfoEnabled()) {
            log.info("Plugin " + pluginClass + " cannot be started on " + RebelJarUtil
                .identityToString(ldr) + " as it is already loaded by " + RebelJarUtil
                .identityToString(c.getClassLoader()));
          }
        }

      } catch (Throwable t) {
        // startPlugin catches its own failures, so this catch mostly sees loadClass errors. The
        // loop goes on with the next class.
        log.errorEcho("Failed to start plugins " + pluginClasses + " " + RebelJarUtil
            .identityToString(ldr), t);
      }
    }
  }

  /**
   * Runs the check inside a MonitorUtil section keyed by ldr's identity, so
   * isCheckingDependencies(ldr) is true while any plugin's check for that loader runs. The exit
   * and the timer stop happen even if the check throws.
   */
  private static boolean checkPluginDependencies(Plugin p, ClassLoader ldr, ClassResourceSource cp) {
    PerfTimer psw = PerfTimer.createStopWatch("plugin#checkDependencies");
    String key = monitorKey(ldr);
    MonitorUtil.enter(key);
    try {
      boolean result = p.checkDependencies(ldr, cp);
      if (log.isTraceEnabled()) {
        log.trace("Check dependencies for " + p.getClass() + " in " + RebelJarUtil.identityToString(ldr) + " returned " + result);
      }
      return result;
    } finally {
      MonitorUtil.exit(key);

      if (psw != null) {
        psw.stop();
      }
    }
  }

  public static boolean isCheckingDependencies(ClassLoader ldr) {
    return MonitorUtil.isActive(monitorKey(ldr));
  }

  private static String monitorKey(ClassLoader ldr) {
    // The key depends only on the loader, not on the plugin, so all checks for one loader share
    // it.
    return "Plugin.checkDependencies(" + RebelJarUtil.identityToString(ldr) + ")";
  }

  public static long getTotalSize() {
    // Sums getSourceVersion over every loader in pluginLoaders, giving 0 when none are registered.
    long totalSize = 0;
    for (Iterator i = pluginLoaders.values().iterator(); i.hasNext();) {
      RebelClassLoader f = (RebelClassLoader) i.next();
      totalSize += f.getSourceVersion();
    }
    return totalSize;
  }

  static void loadPluginFromUrl(URL url, boolean enabled) {
    // Package-level entry point into loadPlugin.
    loadPlugin(url, enabled);
  }

  /**
   * Set lazily by startPlugins. It is otherwise null.
   */
  static Class ownerClass;

}
