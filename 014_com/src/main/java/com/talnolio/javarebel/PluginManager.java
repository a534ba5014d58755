/*
 * Discovers, loads, registers and starts plugins. The static block reads plugins/plugin.properties
 * from the system class path to decide which plugin ids are on by default. initDependentPlugins
 * submits load tasks for three sources (the rebel.plugins paths, the plugins directory beside the
 * rebel jar and plugins entries inside that jar) and waits for them. loadPlugin gives each jar its
 * own RebelClassLoader, reads the JavaRebel-Plugin manifest attribute, then validates,
 * instantiates and records the plugin. collectPlugins asks each recorded plugin to check its
 * dependencies against an application class loader, and startPlugins starts the resulting classes
 * inside that loader, recording each started class so it starts only once.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class PluginManager implements RebelPropertyKeys {

  private static final CoreLogger log = CoreLogger.getInstance("Core");

  public static final String PLUGINS_DIR = "plugins";

  /**
   * Keyed by the class name from the JavaRebel-Plugin manifest attribute, not by plugin id.
   * loadPlugin skips a name that is already present, so the first jar registered for a class name
   * wins.
   */
  private static final Map<String, Plugin> pluginsById = Collections.synchronizedMap(new HashMap<String, Plugin>());

  /**
   * Plugin class name -> ClassLoader that loaded the plugin.
   */
  private static final Map<String, RebelClassLoader> pluginLoaders = Collections.synchronizedMap(new HashMap<String, RebelClassLoader>());

  /**
   * Weak keys let an entry disappear once its plugin class can be collected. startPlugin uses this
   * map to start each class only once.
   */
  private static final Map<Class<?>, Boolean> startedPluginClasses = Collections.synchronizedMap(new WeakHashMap<Class<?>, Boolean>());

  /**
   * Plugin ids that are on by default. It is filled from plugin.properties and by loadPlugin when
   * enable is true. isEnabled consults it only when no rebel.<id> property is set.
   */
  private static final Set<String> enabledPlugins = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Guarded by the lock of the synchronized method startBootPlugins.
   */
  private static boolean bootStarted;

  static {
    Properties props = loadPluginProperties();
    if (props == null) {
      log.info("Could not find plugin.properties - all plugins are disabled by default");
    } else {
      for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        String key = (String) entry.getKey();
        String value = (String) entry.getValue();
        // must support win, linux, mac
        if (value.indexOf("true") > -1 || value.indexOf("win") > -1 && RebelUtils.isWindows() || value.indexOf("mac") > -1 && RebelUtils.isMac()
            || value.indexOf("linux") > -1 && RebelUtils.isLinux()) {
          // Matching is by substring. A value containing true turns the key on everywhere, while
          // for example jsp=win,mac turns it on only on Windows or Mac.
          enabledPlugins.add(key);
        }
      }
    }
    bootStarted = false;
  }

  /**
   * An absent file and an empty file both give null, which the static block reports as all plugins
   * being disabled by default.
   */
  private static Properties loadPluginProperties() {
    Properties props = new Properties();
    loadProperties(props, PLUGINS_DIR + "/plugin.properties");
    if (props.isEmpty()) {
      return null;
    } else {
      return props;
    }
  }

  /**
   * Any Throwable while reading is logged and swallowed, so props may be left empty. The stream is
   * always closed in finally.
   */
  private static void loadProperties(Properties props, String file) {
    InputStream input = null;
    try {
      input = ClassLoader.getSystemResourceAsStream(file);
      if (input != null) {
        props.load(input);
      }
    } catch (Throwable t) {
      log.errorEcho(null, t);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          /* nothing to do */
        }
      }
    }
  }

  public static void initDependentPlugins(boolean parallel) {
    PerfTimer t = PerfTimer.createStopWatch("initDependentPlugins");
    // For example, 8 available processors give 8 loader threads when parallel is true. Otherwise
    // one thread loads the plugins one after another in submission order.
    ExecutorService loader = Executors.newFixedThreadPool(parallel ? Runtime.getRuntime().availableProcessors() : 1);
    try {
      List<Future<Void>> futures = new ArrayList<Future<Void>>();

      // 1) Configured plugins
      String prop = PropertyReader.getProperty("rebel.plugins");
      if (prop != null) {
        // For example, "a.jar,b.jar" gives two tasks. Parts are not trimmed, and relative paths
        // resolve against the working directory, as java.io.File does.
        String[] paths = prop.split(",");
        for (int i = 0; i < paths.length; i++) {
          try {
            URL url = new File(paths[i]).toURI().toURL();
            futures.add(loader.submit(new ConfiguredPluginTask(url), null));
          } catch (MalformedURLException e) {
            throw RebelUtils.logAndRethrow(e);
          }
        }
      }

      // 2) Plugins dir
      File rebelPath = RebelUtils.getRebelJarPath();
      // For example, a rebel jar at /opt/rebel/rebel.jar gives /opt/rebel/plugins. Only regular
      // files whose names end in lowercase .jar are submitted.
      File pluginDir = new File(rebelPath.getParentFile(), PLUGINS_DIR);
      if (pluginDir.exists()) {
        File[] jars = pluginDir.listFiles();
        for (int i = 0; i < jars.length; i++) {
          File f = jars[i];
          if (f.isFile() && f.getName().endsWith(".jar")) {
            try {
              URL url = f.toURI().toURL();

              futures.add(loader.submit(new PluginDirTask(url), null));
            } catch (MalformedURLException e) {
              throw RebelUtils.logAndRethrow(e);
            }
          }
        }
      }

      // 3) plugins folder inside the rebel jar
      if (RebelConfig.isLoadEmbeddedPlugins()) {
        final File rebelJar = RebelUtils.getRebelJarPath();
        // The scanner appends its futures to this same list, so the wait loop below also covers
        // embedded plugins.
        ZipUtil.iterate(rebelJar, new JarEntryPluginScanner(rebelJar, futures, loader));
      }

      // Await loading completion
      for (Future<Void> f : futures) {
        try {
          // Blocks until that task ends. The tasks were submitted with a null result, so only an
          // exception matters here.
          f.get();
        } catch (Exception e) {
          RebelUtils.logAndRethrow(e);
        }
      }
    } finally {
      if (t != null) {
        t.stop();
      }
      // shutdown lets queued tasks finish but accepts no new ones, so the pool threads end after
      // the last load.
      loader.shutdown();
    }
  }

  /**
   * Always loads with class verification turned on.
   */
  static void loadPluginFrom(URL url, boolean enable) {
    loadPlugin(url, enable, true);
  }

  /**
   * Runs between ReloadStateB.enter and exit. A jar whose class loader cannot be created, or which
   * has no manifest, is logged and skipped. Otherwise the plugin class is read, validated,
   * instantiated and stored in pluginsById and pluginLoaders. isPluginEnabled becomes true only
   * after both maps are filled; when it stays false, the finally block closes the jar's loader.
   */
  private static void loadPlugin(URL url, boolean enable, boolean verify) {
    ReloadStateB.enter();
    boolean isPluginEnabled = false;
    try {
      RebelClassLoader pluginClassLoader;
      PerfTimer createLoader = PerfTimer.createStopWatch("plugin#createLoader");
      try {
        pluginClassLoader = new RebelClassLoader(url, verify);
      } catch (Throwable e) {
        log.errorEcho("Failed to read a plugin from " + url, e);
        return;
      } finally {
        if (createLoader != null) {
          createLoader.stop();
        }
      }
      Resource manifestResource = pluginClassLoader.getResourceSource().getLocalResource("META-INF/MANIFEST.MF");
      if (manifestResource == null) {
        log.error("Manifest missing for plugin " + url);
        return;
      }
      ByteArrayInputStream manifestIn = new ByteArrayInputStream(manifestResource.getBytes());
      PerfTimer load = PerfTimer.createStopWatch("plugin#load");
      try {
        Manifest manifest = new Manifest(manifestIn);
        // Jars without the JavaRebel-Plugin attribute are skipped without a message, and their
        // loader is closed below.
        if (manifest.getMainAttributes() != null && manifest.getMainAttributes().getValue("JavaRebel-Plugin") != null) {
          final String pluginClass = manifest.getMainAttributes().getValue("JavaRebel-Plugin");
          // A duplicate class name leaves isPluginEnabled false, so the duplicate jar's loader is
          // closed.
          if (!pluginsById.containsKey(pluginClass)) {
            try {
              log.info("Found dependent plugin '" + pluginClass + "' from " + url);
              byte[] pluginBytes = pluginClassLoader.getResourceBytes(pluginClass.replace('.', '/') + ".class");
              // The class bytes pass validatePlugin before the class is loaded and instantiated. A
              // Throwable thrown there lands in the catch below, and the plugin is not registered.
              InternalFactory.getInstance().getPluginIntegration().validatePlugin(pluginBytes);
              Plugin plugin = (Plugin) pluginClassLoader.loadClass(pluginClass).newInstance();
              if (enable) {
                String pluginId = plugin.getId();
                // Putting the plugin's own id here makes isEnabled true for it when embedded
                // plugins are loaded and no rebel.<id> property overrides it.
                enabledPlugins.add(pluginId);
              }
              pluginsById.put(pluginClass, plugin);
              pluginLoaders.put(pluginClass, pluginClassLoader);
              isPluginEnabled = true;
            } catch (UnsupportedClassVersionError e) {
              // A class built for a newer JVM is reported at info level only. Other failures below
              // are logged with errorEcho.
              log.info("Failed to load a plugin from " + url + ": " + e.getMessage());
              log.info(e.getClass().getName() + ": " + e.getMessage());
            } catch (Throwable e) {
              log.errorEcho("Failed to load a plugin from " + url, e);
            }
          }
        }
      } catch (IOException e) {
        throw RebelUtils.logAndRethrow(e);
      } finally {
        if (load != null) {
          load.stop();
        }
        StreamUtil.closeQuietly(manifestIn);
        try {
          if (!isPluginEnabled) {
            pluginClassLoader.close();
          }
        } catch (IOException e) {
          log.error(null, e);
        }
      }
    } finally {
      ReloadStateB.exit();
    }
  }

  /**
   * For each registered plugin, the plugin's checkDependencies runs against the given loader.
   * Plugins that pass and are not disabled add their class name to activePlugins and their
   * loader's resources to classPath. Every plugin that passes, enabled or not, adds a name alias.
   * A failure in one plugin is logged and the loop goes on with the next.
   */
  public static PluginLoadResult collectPlugins(ClassLoader classLoader, ClassResourceSource currentResources) {
    final List<ResourceSource> classPath = new ArrayList<ResourceSource>();
    final Set<String> activePlugins = new HashSet<String>();
    final Set<String> usedAliases = new HashSet<String>();
    for (Iterator<Map.Entry<String, Plugin>> iterator = pluginsById.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, Plugin> plugin = iterator.next();
      try {
        final Plugin pluginObject = plugin.getValue();
        if (checkDependencies(pluginObject, classLoader, currentResources)) {
          if (!isDisabled(pluginObject.getId())) {
            activePlugins.add(pluginObject.getClass().getName());
            classPath.add(pluginLoaders.get(plugin.getKey()).getResourceSource());
          }
          String pluginClassName = pluginObject.getClass().getName();
          if (pluginClassName.indexOf('.') > -1) {
            // For example, com.x.SpringPlugin becomes SpringPlugin and then Spring. A class named
            // PluginFoo becomes an empty string and adds no alias.
            pluginClassName = pluginClassName.substring(pluginClassName.lastIndexOf('.') + 1);
          }
          if (pluginClassName.toLowerCase(Locale.ENGLISH).indexOf("plugin") != -1) {
            pluginClassName = pluginClassName.substring(0, pluginClassName.toLowerCase().indexOf("plugin"));
          }
          if (StringUtils.isNotEmpty(pluginClassName)) {
            usedAliases.add(pluginClassName);
          }
        }
      } catch (Throwable e) {
        log.errorEcho("Failed to load a plugin from " + plugin.getKey(), e);
      }
    }
    if (RebelConfig.isUsageReporting()) {
      // The aliases are reported only when usage reporting is configured.
      LicenseStore.addUsedFrameworks(usedAliases);
    }
    // classPath follows the iteration order of pluginsById, which sets the order of the sources in
    // the combined chain.
    return new PluginLoadResult(activePlugins, ResourceSourceChain.combine(classPath.toArray(new ResourceSource[classPath.size()])));
  }

  public static Collection<Plugin> getPlugins() {
    // Returns a view backed by pluginsById, not a copy.
    return pluginsById.values();
  }

  /**
   * @param pluginId
   * @return the value of the rebel.&lt;pluginId&gt; property if it is set; otherwise true if the plugin is enabled by default
   *         and embedded plugins are loaded.
   */
  public static boolean isEnabled(String pluginId) {
    // startPlugin passes null when getId is not implemented, and such a plugin then starts only if
    // forced. For example, rebel.spring=false turns off a plugin with id spring even if that id is
    // in enabledPlugins.
    if (pluginId == null) {
      return false;
    }
    String property = PropertyReader.getProperty("rebel." + pluginId);
    if (property != null) {
      return PropertyReader.getBooleanProperty("rebel." + pluginId);
    }
    return enabledPlugins.contains(pluginId) && RebelConfig.isLoadEmbeddedPlugins();
  }

  /**
   * @param pluginId
   * @return true if the plugin is not enabled, see {@link #isEnabled(String)}.
   */
  public static boolean isDisabled(String pluginId) {
    return !isEnabled(pluginId);
  }

  public static String[] wrapLines(String text) {
    // Wraps to 80 columns, then splits on the newline separator into separate lines.
    text = TextWrapper.wrap(text, 80);
    return StringUtils.split(text, Newlines.NEWLINE);
  }

  /**
   * Returns true the first time a class is seen, whether it started, was not enabled or failed. It
   * returns false once the class has been recorded as started. The class is recorded only when it
   * may start, so a plugin refused as not enabled can be tried again later. The instance is
   * created before the enabled check, so its constructor runs even for a plugin that is then not
   * started. force skips isEnabled.
   */
  public static boolean startPlugin(ClassLoader loader, Class<?> pluginClass, boolean force) {
    if (!startedPluginClasses.containsKey(pluginClass)) {
      try {
        String pluginClassName = pluginClass.getName();
        String pluginSource = describePluginSource(pluginClass);
        Plugin plugin = (Plugin) pluginClass.newInstance();
        String id = null;
        try {
          // A plugin class without a getId implementation throws AbstractMethodError. The id then
          // stays null, so isEnabled returns false.
          id = plugin.getId();
        } catch (AbstractMethodError e) {
        }
        boolean canStart = force || isEnabled(id);
        if (canStart) {
          log.info("Started plugin " + pluginClassName + " from " + pluginSource + " in " + RebelUtils.identityToString(loader));
          // The class is recorded before preinit runs, so if preinit throws, the class counts as
          // started and will not be retried.
          startedPluginClasses.put(pluginClass, Boolean.TRUE);
          UsageStats.registerPlugin(loader, pluginClass.getName());
          final PerfTimer preinitPluginTimer = PerfTimer.createStopWatch("plugin#preinit");
          try {
            plugin.preinit();
          } finally {
            if (preinitPluginTimer != null) {
              preinitPluginTimer.stop();
            }
          }
        }
      } catch (Throwable t) {
        String msg = "Failed to start a plugin " + pluginClass.getName() + " in " + RebelUtils.identityToString(loader);
        log.errorEcho(msg, t);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Prefers the jar URL unwrapped from the class's code source, then the path of a jar file, and
   * otherwise keeps "[unknown]". Any exception on the way also leaves "[unknown]".
   */
  private static String describePluginSource(Class<?> pluginClass) {
    // find source
    String pluginSource = "[unknown]";
    try {
      URL codeSource = RebelUtils.getUrlForClass(pluginClass);
      URL jarUrl = JarEntryResource.unwrapJarUrl(codeSource);
      if (jarUrl != null) {
        pluginSource = jarUrl.toString();
      } else {
        File jarFile = RebelUtils.getJarFileForURL(codeSource);
        if (jarFile != null) {
          pluginSource = jarFile.getPath();
        }
      }
    } catch (Exception ignore) {
    }
    return pluginSource;
  }

  /**
   * Attempts to load and start embedded JavaRebel plugins on the boot classloader.
   */
  public static synchronized void startBootPlugins() {
    // Together with synchronized, this flag runs the body at most once. Every boot plugin is
    // started with force set to true.
    if (bootStarted)
      return;
    bootStarted = true;

    ClassLoader loader = RebelUtils.getSystemClassLoader();
    Collection pluginClasses = InternalFactory.getInstance().getPluginIntegration().getBootPluginClasses();
    if (pluginClasses != null) {
      for (Iterator it = pluginClasses.iterator(); it.hasNext();) {
        Class pluginClass = (Class) it.next();
        startPlugin(loader, pluginClass, true);
      }
    }
  }

  /**
   * Starts boot plugins first. It then force-starts the class named by rebel.plugin when that
   * class is visible in the loader. Each active plugin class is started without force, and only if
   * this loader itself defined the class. A class defined by a parent loader is logged and
   * skipped, so it is not started in a child loader.
   */
  public static void startPlugins(ClassLoader loader, Set<String> activePlugins) {
    startBootPlugins();
    String currentPluginClass = PropertyReader.getProperty("rebel.plugin");
    if (currentPluginClass != null || !activePlugins.isEmpty()) {
      try {
        // A ClassNotFoundException here is tolerated. Any other failure is logged and startup goes
        // on.
        loader.loadClass(PluginManager.class.getName());
      } catch (ClassNotFoundException e) {
        // this is ok
      } catch (Throwable t) {
        log.error("Failed to load", t);
      }
    }
    ReloadStateB.enter();
    try {
      if (currentPluginClass != null) {
        try {
          Class pluginClass = loader.loadClass(currentPluginClass);
          startPlugin(loader, pluginClass, true);
        } catch (ClassNotFoundException e) {
          // this is ok
        } catch (Throwable t) {
          log.errorEcho("Failed to start a plugin " + currentPluginClass, t);
        }
      }
    } finally {
      ReloadStateB.exit();
    }
    for (Iterator<String> iterator = activePlugins.iterator(); iterator.hasNext();) {
      String pluginClassName = iterator.next();
      try {
        Class pluginClass = loader.loadClass(pluginClassName);
        if (pluginClass.getClassLoader() == loader) {
          startPlugin(loader, pluginClass, false);
        } else {
          if (log.isInfoEnabled()) {
            log.info("Plugin " + pluginClassName + " cannot be started on " + RebelUtils.identityToString(loader) + " as it is already loaded by "
                + RebelUtils.identityToString(pluginClass.getClassLoader()));
          }
        }
      } catch (Throwable t) {
        // A failure is logged for this class and the loop goes on to the next active plugin.
        log.errorEcho("Failed to start plugins " + activePlugins + " " + RebelUtils.identityToString(loader), t);
      }
    }
  }

  /**
   * Marks the monitor key for this loader while the plugin's check runs, so
   * isCheckingDependencies(loader) is true during any check for that loader. The key is released
   * in finally even if the plugin throws.
   */
  private static boolean checkDependencies(Plugin plugin, ClassLoader classLoader, ClassResourceSource currentResources) {
    PerfTimer checkDependencies = PerfTimer.createStopWatch("plugin#checkDependencies");
    String monitorKey = dependencyMonitorKey(classLoader);
    MonitorUtil.enter(monitorKey);
    try {
      boolean result = plugin.checkDependencies(classLoader, currentResources);
      if (log.isTraceEnabled()) {
        log.trace("Check dependencies for " + plugin.getClass() + " in " + RebelUtils.identityToString(classLoader) + " returned " + result);
      }
      return result;
    } finally {
      MonitorUtil.exit(monitorKey);
      if (checkDependencies != null) {
        checkDependencies.stop();
      }
    }
  }

  public static boolean isCheckingDependencies(ClassLoader loader) {
    return MonitorUtil.isActive(dependencyMonitorKey(loader));
  }

  private static String dependencyMonitorKey(ClassLoader loader) {
    // The key is built from the loader's identity string, so checks for different loaders use
    // different keys.
    return Plugin.class.getSimpleName() + ".checkDependencies(" + RebelUtils.identityToString(loader) + ")";
  }

  /**
   * Sums the source stamps of the loaders of registered plugins, giving 0 when none are
   * registered.
   */
  public static long getTotalSize() {
    long totalSize = 0;
    for (Iterator<RebelClassLoader> iterator = pluginLoaders.values().iterator(); iterator.hasNext();) {
      totalSize += iterator.next().getSourceStamp();
    }
    return totalSize;
  }
}
