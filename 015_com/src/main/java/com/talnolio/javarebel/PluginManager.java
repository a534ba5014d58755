/*
 * Finds plugin jars, loads each one into its own PluginClassLoader, and later decides which
 * plugins start in a given class loader. initDependentPlugins queues one task per jar on a thread
 * pool. Each task ends in loadDependentPlugin, which reads the JavaRebel-Plugin manifest
 * attribute, creates that class and records the plugin and its loader in two shared maps keyed by
 * class name. collectPlugins filters those maps by enablement and checkDependencies. startPlugins
 * runs preinit and records each class, so later calls skip it. Enablement comes from a rebel.<id>
 * property or from plugin.properties inside the JRebel jar.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * This class implements loading for plugins.
 */
@SuppressWarnings("deprecation")
public class PluginManager {

  static final Logger2 log = Logger2.getLogger("Core");
  
  public static final String pluginsDirName = "plugins";

  /**
   * Keyed by the plugin class name from the manifest. Once a name is registered, later jars that
   * name the same class are not loaded.
   */
  private static final Map<String, Plugin> pluginsByClassName;
  /**
   * Uses the same keys as pluginsByClassName. Holds the loader each plugin came from; that loader
   * is not closed once the plugin is registered.
   */
  private static final Map<String, PluginClassLoader> loadersByClassName;

  /**
   * Plugin classes whose preinit has been run.
   */
  private static final Map<Class<?>, Boolean> initializedClasses;

  /**
   * Filled by entryNameCollector from each plugin jar opened through JarResourceSource.
   */
  static final Set<String> jarEntryNames;

  /**
   * Dotted forms of the .class entries added to jarEntryNames.
   */
  static final Set<String> classNames;

  static final EntryNameSink entryNameCollector;

  /**
   * Plugins that are enabled in plugin.properties.
   * The value is either "win", "mac", "linux" or "true".
   */
  private static final Set<String> enabledPluginIds;

  /**
   * Set once by loadBootPlugins, so boot plugins are started at most once.
   */
  private static boolean bootPluginsLoaded;

  /**
   * Adds up the size reported by each registered plugin's loader; the result is 0 when no plugin
   * is loaded.
   */
  public static long getTotalPluginSize() {
    long size = 0;
    Collection<PluginClassLoader> loaders = loadersByClassName.values();
    for (PluginClassLoader loader : loaders) {
      size += loader.getSize();
    }

    return size;
  }

  static {
    // The shared collections are synchronized because loading tasks run on several pool threads at
    // once.
    pluginsByClassName = Collections.synchronizedMap(new HashMap<String, Plugin>());
    loadersByClassName = Collections.synchronizedMap(new HashMap<String, PluginClassLoader>());
    initializedClasses = Collections.synchronizedMap(new WeakHashMap<Class<?>, Boolean>());

    jarEntryNames = Collections.synchronizedSet(new HashSet<String>());
    classNames = Collections.synchronizedSet(new HashSet<String>());
    entryNameCollector = new EntryNameCollector();

    enabledPluginIds = Collections.synchronizedSet(new HashSet<String>());
    // An empty result, from a missing file or a read failure, leaves every id out of
    // enabledPluginIds; only a rebel.<id> property or a forced load can enable a plugin then.
    Properties pluginProperties = loadPluginProperties();

    if(pluginProperties.isEmpty()) {
      log.info("Could not find plugin.properties - all plugins are disabled by default");
    } else {
      for(Map.Entry<Object, Object> entry : pluginProperties.entrySet()) {
        String id = ((String)entry.getKey());
        String on = (String)entry.getValue();

        // These are substring checks. A value such as "win,mac" enables the plugin on Windows and
        // on macOS, and "true" anywhere in the value enables it on every platform.
        if (on.indexOf("true") != -1 ||
            (on.indexOf("win") != -1 && EnvironmentUtil.isWindows()) ||
            (on.indexOf("mac") != -1 && EnvironmentUtil.isMac()) ||
            (on.indexOf("linux") != -1 && EnvironmentUtil.isLinux())) {
          enabledPluginIds.add(id);
        }
      }
    }
    bootPluginsLoaded = false;
  }

  private static Properties loadPluginProperties() {
    Properties properties = new Properties();
    // try-with-resources closes the jar. Any Throwable while reading, including one caused by a
    // missing entry, is logged and leaves the Properties empty.
    try(JarFile zip = new JarFile(ClassPathUtils.getRebelJarPath())) {
      properties.load(zip.getInputStream(zip.getJarEntry("plugins/plugin.properties")));
    } catch(Throwable t) {
      log.error(t.getMessage(), t);
    }
    return properties;
  }

  /**
   * Read-only views backed by the live sets, so they also show names from jars opened later.
   */
  public static Set<String> getJarEntryNames() {
    return Collections.unmodifiableSet(jarEntryNames);
  }

  public static Set<String> getClassNames() {
    return Collections.unmodifiableSet(classNames);
  }

  /**
   * <p>Load and initialize all plugins bundled to JRebel.
   * 
   * @param parallel Use multiple CPU cores for loading, if available.
   */
  public static void initDependentPlugins(boolean parallel) {
    final StopWatch watch = PerfTimer.start("initDependentPlugins");
    // One thread when parallel is false, otherwise one per available processor; in both cases the
    // tasks are queued and waited on below.
    ExecutorService exec = Executors.newFixedThreadPool(parallel ? Runtime.getRuntime().availableProcessors() : 1);
    try {
      List<Future<Object>> futures = new ArrayList<Future<Object>>(200);

      // A comma-separated list of jar paths. submitPluginJar drops any item that is not an
      // existing .jar file.
      String jrPlugins = PluginConfig.getPlugins();
      if (jrPlugins != null) {
        String[] pluginArr = jrPlugins.split(",");
        for (int i = 0; i < pluginArr.length; i++) {
          submitPluginJar(exec, futures, new File(pluginArr[i]));
        }
      }

      String jrPluginsBase = RebelSettings.getPluginsBase();
      if (jrPluginsBase != null) {
        File pluginsDir = new File(jrPluginsBase);
        
        // Three folders are scanned: the base itself and two nested spring folders, each holding
        // plugin project directories.
        scanPluginFolder(exec, futures, pluginsDir);
        scanPluginFolder(exec, futures, new File(pluginsDir, "spring-jr-plugins"));
        scanPluginFolder(exec, futures, new File(pluginsDir, "spring-jr-plugins/framework"));

        // Waits for the tasks submitted so far. The final loop waits on the same list again, and
        // completed futures return at once there.
        for (Future<?> future : futures) {
          try {
            future.get();
          } catch (Exception e) {
            ClassPathUtils.logAndRethrow(e);
          }
        }
      }


      File jrFile = ClassPathUtils.getRebelJarPath();
      // A plugins folder next to the JRebel jar; each .jar file directly inside it is loaded.
      File pluginsDir = new File(jrFile.getParentFile(), pluginsDirName);
      if (pluginsDir.exists()) {
        File[] files = pluginsDir.listFiles();
        for (int i = 0; i < files.length; i++) {
          submitPluginJar(exec, futures, files[i]);
        }
      }

      if (RebelSettings.isLoadEmbeddedPlugins()) {
        List<String> entryNames = null;

        File file = null;

        // plugin.index caches the names of the embedded plugin jars in the version temp folder, so
        // later runs can skip scanning the JRebel jar.
        File rebelVersionTemp = TempIntegrationFactory.getInstance().getRebelVersionTemp();
        if (rebelVersionTemp != null) {
          file = new File(rebelVersionTemp, "plugin.index");
          if (file.exists()) {
            try {
              // If the index cannot be read, entryNames stays null and the jar is scanned instead.
              entryNames = FileUtils.readLines(file, "UTF-8");
            } catch (IOException ignore) {}
          }
        }

        // Each embedded jar is addressed as this prefix plus its entry name, for example
        // jar:file:/p/r.jar!/plugins/a.jar.
        String jarUrlPrefix = "jar:" + jrFile.toURI() + "!/";

        if (entryNames == null) {
          entryNames = new ArrayList<String>(200);

          try(ZipFile zip = new ZipFile(jrFile)) {
            for (Enumeration<?> e = zip.entries(); e.hasMoreElements();) {
              ZipEntry entry = (ZipEntry) e.nextElement();
              // For example, "plugins/a.jar" is kept, while "plugins/" and "plugins/a.txt" are
              // not.
              if (entry.getName().startsWith(pluginsDirName)) {
                if (entry.getName().endsWith(".jar")) {
                  entryNames.add(entry.getName());
                }
              }
            }
          } catch (IOException e) {
            ClassPathUtils.logAndRethrow(e);
          }

          if (file != null) {
            try {
              // The index is written to a temp file in the same folder and then renamed, so it
              // only appears under its final name once written.
              File file2 = File.createTempFile(file.getName(), "tmp", rebelVersionTemp);
              FileUtils.writeLines(file2, "UTF-8", entryNames);
              file2.renameTo(file);
            } catch (IOException ignore) {}
          }
        }

        for (String localName : entryNames) {
          // Embedded plugins load without force, so they start only if isPluginEnabled allows
          // them.
          futures.add(exec.submit(new DependentPluginTask(jarUrlPrefix, localName), (Object)null));
        }
      }

      // Each task failure goes to logAndRethrow. In every case the pool is shut down and the timer
      // stopped in finally.
      for (Future<?> future : futures) {
        try {
          future.get();
        } catch (Exception e) {
          ClassPathUtils.logAndRethrow(e);
        }
      }
    } finally {
      exec.shutdown();
      watch.stop();
    }
  }
  
  private static void scanPluginFolder(ExecutorService exec, List<Future<Object>> futures, File pluginsDir) {
    if (pluginsDir.listFiles() != null) {
      String jrSpecVersion = RebelSettings.getSpecificationVersion2();
      String jrSpecJar = jrSpecVersion + ".jar";
      
      for (File plugin : pluginsDir.listFiles()) {
        if (plugin.getName().equals("glassfish-jr-plugin") ||
            plugin.getName().equals("jersey2-jr-plugin") ||
            plugin.getName().equals("weld2-jr-plugin")) {
          
          for (File module : plugin.listFiles()) {
            if (module.getName().startsWith("core") || !module.isDirectory() || module.getName().contains(" ")) //skip core modules and otherwise not relevant folders and files
              continue;
              
            File[] listFiles = new File(module, "target").listFiles(); // module targets
            if (listFiles != null) {
              for (File actualModuleJar : listFiles) {
                if (actualModuleJar.getName().endsWith(jrSpecJar))
                  submitPluginJar(exec, futures, actualModuleJar);
              }
            }
          }
        } else if (plugin.getName().endsWith("-plugin") || plugin.getName().equals("jr-container-identifier")) {
          // With spec version V, the folder foo-plugin yields foo-plugin/target/foo-plugin-V.jar;
          // submitPluginJar drops it if that file does not exist.
          submitPluginJar(exec, futures, new File(plugin, "target/" + plugin.getName() + "-" + jrSpecJar));
        }
      }
    }
  }
  

  private static void submitPluginJar(ExecutorService exec, List<Future<Object>> futures, File jarFile) {
    // Only existing regular files whose names end in .jar are queued; anything else is dropped
    // silently.
    if (jarFile.isFile() && jarFile.getName().endsWith(".jar"))
      futures.add(exec.submit(new PluginJarTask(jarFile), (Object)null));
  }

  /**
   * GuardFacade is entered for the whole load and exited in finally. While it is active,
   * JarResourceSource also serves META-INF/MANIFEST.MF.
   */
  static void loadDependentPlugin(URL url, boolean force) {
    GuardFacade.enter();
    try {
      // A loader that cannot be created, or a manifest without the plugin attribute, ends the load
      // with nothing registered.
      PluginClassLoader pluginClassLoader = createPluginLoader(url);
      if (pluginClassLoader == null) {
        return;
      }

      String pluginClassName = readPluginName(pluginClassLoader, url);
      if (pluginClassName == null) {
        return;
      }

      // A class name that is already registered is not loaded again, so the first jar found for it
      // is the one used.
      if (pluginsByClassName.containsKey(pluginClassName)) {
        return;
      } else {
        log.info("Found dependent plugin '" + pluginClassName + "' from " + url);
        loadPlugin(pluginClassLoader, pluginClassName, url, force);
      }
    } finally {
      GuardFacade.exit();
    }
  }

  private static void loadPlugin(PluginClassLoader pluginClassLoader, String pluginClassName, URL url,
      boolean force) {
    // Stays true on every failure path, so the loader is closed; only a fully registered plugin
    // keeps its loader.
    boolean closePluginClassLoader = true;
    StopWatch watch = PerfTimer.start("plugin#load");
    try {
      Class<?> pluginClass = pluginClassLoader.loadClass(pluginClassName);

      Plugin plugin = (Plugin) pluginClass.getDeclaredConstructor().newInstance();

      if (force) {
        String pluginId = plugin.getId();
        // force adds the plugin's own id to enabledPluginIds, so isPluginEnabled treats it as if
        // it were listed in plugin.properties.
        enabledPluginIds.add(pluginId);
      }

      pluginsByClassName.put(pluginClassName, plugin);
      loadersByClassName.put(pluginClassName, pluginClassLoader);
      closePluginClassLoader = false;
    } catch(UnsupportedClassVersionError error) {
      log.info("Failed to load a plugin from " + url + ": " + error.getMessage());
      log.info(error.getClass().getName() + ": " + error.getMessage());
    } catch (Throwable t) {
      log.error("Failed to load a plugin from " + url, t);
    } finally {
      watch.stop();
      if (closePluginClassLoader) {
        try {
          pluginClassLoader.close();
        } catch (IOException e) {
          log.debug("", e);
        }
      }
    }
  }

  private static PluginClassLoader createPluginLoader(URL url) {
    StopWatch watch = PerfTimer.start("plugin#createLoader");
    try {
      // Any Throwable while the loader is created is logged and becomes null, which
      // loadDependentPlugin treats as a skip.
      return new PluginClassLoader(url);
    } catch (Throwable t) {
      log.error("Failed to read a plugin from " + url, t);
      return null;
    } finally {
      watch.stop();
    }
  }

  private static String readPluginName(PluginClassLoader pluginClassLoader, URL url) {
    StopWatch watch = PerfTimer.start("plugin#loadManifest");
    try {
      ResourceSource sources = pluginClassLoader.getSource();

      Resource manifestResource = sources.getLocalResource(JarFile.MANIFEST_NAME);
      if (manifestResource == null) {
        log.warn("Manifest missing for plugin " + url);
        return null;
      }
      // The manifest is read whole and parsed from memory. The result is the JavaRebel-Plugin main
      // attribute, or null when it is absent.
      byte[] manifestBytes = manifestResource.getBytes();
      ByteArrayInputStream manifestIs = new ByteArrayInputStream(manifestBytes);
      Manifest manifest = new Manifest(manifestIs);
      return manifest.getMainAttributes().getValue("JavaRebel-Plugin");
    } catch (IOException e) {
      throw ClassPathUtils.logAndRethrow(e);
    } finally {
      watch.stop();
    }
  }

  /**
   * Builds the plugin set for one class loader. Each registered plugin that is enabled and whose
   * checkDependencies returns true adds its class name and its jar's resource source.
   */
  public static PluginSet collectPlugins(ClassLoader cl, ClassResourceSource crs) {
    List<ResourceSource> pluginSources = new ArrayList<ResourceSource>();
    Set<String> pluginClassNames = new HashSet<String>();

    Set<Map.Entry<String, Plugin>> entrySet = pluginsByClassName.entrySet();
    for (Map.Entry<String, Plugin> entry : entrySet) {
      try {
        Plugin plugin = entry.getValue();
        String pluginId = plugin.getId();
        if (isPluginDisabled(pluginId)) {
          continue;
        }

        if (checkDependencies(plugin, cl, crs)) {
          pluginClassNames.add(plugin.getClass().getName());
          ResourceSource pluginJarSource = loadersByClassName.get(entry.getKey()).getSource();
          pluginSources.add(pluginJarSource);
        }
      } catch (Throwable t) {
        // A failure in one plugin is logged and skips only that plugin; the rest are still
        // checked.
        log.error("Failed to load a plugin from " + entry.getKey(), t);
      }
    }
    return new PluginSet(pluginClassNames, CompositeResourceSource.combine(pluginSources.toArray(new ResourceSource[pluginSources.size()])));
  }

  public static Collection<Plugin> getPlugins() {
    return pluginsByClassName.values();
  }

  /**
   * A rebel.<id> property, when present, decides alone; otherwise the id must be in
   * enabledPluginIds and embedded loading must be on. For example, rebel.x=false disables x even
   * if plugin.properties sets x=true.
   */
  public static boolean isPluginEnabled(String id) {

    if (id == null) {
      return false;
    } else if (ConfigProperties.getString("rebel." + id) != null) {
      return ConfigProperties.getBoolean("rebel." + id, false);
    } else {
      return (enabledPluginIds.contains(id) && RebelSettings.isLoadEmbeddedPlugins());
    }
  }

  public static boolean isPluginDisabled(String id) {
    return !isPluginEnabled(id);
  }

  /**
   * Run {@link Plugin#preinit()} for a plugin.
   * 
   * @param force Always run, even if disabled.
   * @return True if plugin has not already been run. 
   */
  public static boolean startPlugin(ClassLoader cl, Class<?> pluginClass, boolean force) {
    if (initializedClasses.containsKey(pluginClass)) {
      return false;
    } else {
      try {
        // The class is only recorded inside preinitPlugin. A disabled plugin is therefore not
        // recorded, and a later forced call can still start it, yet true is returned either way.
        Plugin plugin = (Plugin) pluginClass.newInstance();
        if (force || isPluginEnabled(getPluginId(plugin))) {
          log.info("Starting plugin {} from {} in {}",
              pluginClass.getName(),
              describeClassLocation(pluginClass),
              ClassPathUtils.identityToString(cl));
          preinitPlugin(plugin);
        }
      } catch (Throwable t) {
        String msg = "Failed to start a plugin " + pluginClass.getName() + " in "
        + ClassPathUtils.identityToString(cl);
        log.error(msg, t);
      }
      return true;
    }
  }

  private static void preinitPlugin(Plugin plugin) {
    // Recorded before preinit runs, so a preinit that fails is not retried by later calls.
    initializedClasses.put(plugin.getClass(), Boolean.TRUE);
    StopWatch watch = PerfTimer.start("plugin#preinit");
    try {
      plugin.preinit();
    } finally {
      watch.stop();
    }
  }

  private static String getPluginId(Plugin plugin) {
    try {
      return plugin.getId();
    } catch(AbstractMethodError e) {
      return null; // plugin does not implement getId()
    }
  }

  /**
   * Tries JarEntryResource.unwrapJarUrl first and then the jar file for the class URL. Any
   * exception leaves "[unknown]" or the value already set.
   */
  private static String describeClassLocation(Class<?> pluginClass) {
    String description = "[unknown]";
    try {
      URL classUrl = ClassPathUtils.getUrlForClass(pluginClass);
      URL url = JarEntryResource.unwrapJarUrl(classUrl);
      if(url != null) {
        description = url.toString();
      } else {
        File jar = ClassPathUtils.getJarFileForURL(classUrl);
        if(jar != null) {
          description = jar.getPath();
        }
      }
    } catch(Exception ignore) {
      // NOP
    }
    return description;
  }

  /**
   * The flag, checked inside a synchronized method, lets boot plugins start only once; it is set
   * before starting, so failures are not retried. Boot plugins start with force and a null class
   * loader.
   */
  public static synchronized void loadBootPlugins() {
    if (bootPluginsLoaded) {
      return;
    }
    bootPluginsLoaded = true;

    Collection<Class<Plugin>> pluginClasses = InternalFactory.getInstance().getPluginIntegration().getBootPluginClasses();
    if(pluginClasses != null) {
      for(Class<Plugin> cz : pluginClasses) {
        startPlugin(null, cz, true);
      }
    }
  }

  public static void startPlugins(ClassLoader cl, Set<String> pluginClassNames) {
    loadBootPlugins();

    String mainPluginName = PluginConfig.getPlugin();
    if (mainPluginName != null || !pluginClassNames.isEmpty()) {
      try {
        cl.loadClass(PluginManager.class.getName());
      } 
      catch (ClassNotFoundException ig) {
      }
      catch (Throwable t) {
        log.debug("Failed to load", t);
      }
    }

    // The main plugin from PluginConfig starts with force while the guard is held.
    GuardFacade.enter();
    try {
      if (mainPluginName != null) {
        try {
          Class<?> pluginClass = cl.loadClass(mainPluginName);
          startPlugin(cl, pluginClass, true);
        } catch (ClassNotFoundException ig) {} catch (Throwable t2) {
          log.error("Failed to start a plugin " + mainPluginName, t2);
        }
      }
    } finally {
      GuardFacade.exit();
    }

    for (String pluginName : pluginClassNames) {
      try {
        Class<?> pluginClass = cl.loadClass(pluginName);
        // If cl delegates and the class comes from another loader, the plugin is logged as not
        // started instead of being started here.
        if (pluginClass.getClassLoader() == cl) {
          // Only start plugins in their own class loader
          startPlugin(cl, pluginClass, false);
        } else if (log.isInfoEnabled()) {
          log.info("Plugin " + pluginName + " cannot be started on " + ClassPathUtils.identityToString(cl)
              + " as it is already loaded by "
              + ClassPathUtils.identityToString(pluginClass.getClassLoader()));
        }
      } catch (Throwable t) {
        log.error("Failed to start plugins " + pluginClassNames + " " + ClassPathUtils.identityToString(cl), t);
      }
    }

  }

  /**
   * The check runs between MonitorUtil.enter and exit on a key tied to this loader.
   * isDependencyCheckActive asks MonitorUtil about that same key, and exit runs in finally.
   */
  private static boolean checkDependencies(Plugin plugin, ClassLoader cl, ClassResourceSource crs) {
    StopWatch watch = PerfTimer.start("plugin#checkDependencies");
    String monitor = dependencyCheckKey(cl);
    MonitorUtil.enter(monitor);
    try {
      return plugin.checkDependencies(cl, crs);
    } finally {
      MonitorUtil.exit(monitor);
      watch.stop();
    }
  }   

  public static boolean isDependencyCheckActive(ClassLoader cl) {
    return MonitorUtil.isActive(dependencyCheckKey(cl));
  }

  /**
   * The key is built from the loader's identity string, so checks for different loaders use
   * different keys.
   */
  private static String dependencyCheckKey(ClassLoader cl) {
    return "Plugin.checkDependencies(" + ClassPathUtils.identityToString(cl) + ")";
  }
}
