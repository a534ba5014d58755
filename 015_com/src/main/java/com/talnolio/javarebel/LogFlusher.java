/*
 * Discovers, loads and starts plugins. A static initializer reads plugins/plugin.properties, from
 * the system class path or else from the rebel jar, to choose the plugin ids that are enabled by
 * default and those marked boot. initDependentPlugins finds plugin jars in configured paths, a
 * plugin base folder, the plugins folder beside the rebel jar and jars embedded in the rebel jar.
 * It loads each one on a thread pool into the shared plugins and loaders maps, keyed by the id
 * from the jar manifest. collectPlugins then picks the enabled plugins whose dependencies hold for
 * a class loader, and startPlugins creates and preinits them, recording started classes so that
 * repeat start requests are skipped.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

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
import java.util.List;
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
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class LogFlusher implements CoreComponent {

  private static final BootLogs log = BootLogs.getInstance("Core");

  public static final String PLUGINS_DIR = "plugins";
  
  /**
   * Plugin instances, keyed by the class name read from the JavaRebel-Plugin manifest attribute. A
   * jar whose id is already here is skipped before its class is loaded.
   */
  private static final Map<String, Plugin> plugins = Collections.synchronizedMap(new HashMap<String, Plugin>());
  /**
   * The loader that defined each plugin, under the same key as plugins. collectPlugins takes a
   * plugin's resource source from here.
   */
  private static final Map<String, ResourceClassLoader> loaders = Collections.synchronizedMap(new HashMap<String, ResourceClassLoader>());
  /**
   * Weak keys keep this map from holding started plugin classes alive. An entry is added just
   * before preinit is called.
   */
  private static final Map<Class<?>, Boolean> startedClasses = Collections.synchronizedMap(new WeakHashMap<Class<?>, Boolean>());
  static final Set<String> loadedPluginNames = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Ids enabled by plugin.properties or by a selected jar. Consulted only when no rebel.<id>
   * setting exists.
   */
  private static final Set<String> enabledPluginIds = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Not synchronized. It is filled only by the static initializer and only read afterwards.
   */
  private static final Set<String> bootPluginIds = new HashSet<String>();
  /**
   * Read and written under the class lock through the synchronized loadBootPlugins.
   */
  private static boolean bootPluginsStarted;
  
  static {
    Properties props = loadPluginProperties(); 
    if (props == null) {
      log.info("Could not find plugin.properties - all plugins are disabled by default");
    }
    else {
      for (Map.Entry<Object, Object> entry : props.entrySet()) {
        String id = (String) entry.getKey();
        String value = (String) entry.getValue();
        // Matching is by substring. For example, the value linux,boot enables the id on Linux and
        // marks it boot everywhere. On Windows the same value leaves it disabled but still boot.
        if (value.indexOf("true") != -1
            || (value.indexOf("win") != -1 && EnvironmentUtil.isWindows())
            || (value.indexOf("mac") != -1 && EnvironmentUtil.isMac())
            || (value.indexOf("linux") != -1 && EnvironmentUtil.isLinux())) {
            enabledPluginIds.add(id); 
        }
        // Boot marking does not depend on enablement. preinitBootPlugins still skips boot plugins
        // that are disabled.
        if (value.indexOf("boot") != -1) {
          bootPluginIds.add(id);
        } 
      }
    }
    bootPluginsStarted = false;
  }

  private static Properties loadPluginProperties() {
    Properties props = new Properties();
    loadPropertiesFile(props, PLUGINS_DIR + "/plugin.properties");
    // An empty result, whether the file is absent or has no entries, is turned into null so the
    // caller logs that plugins default to disabled.
    if (props.isEmpty()) {
      props = null;
    }
    return props;
  }

  private static void loadPropertiesFile(Properties props, String path) {
    InputStream in = null;
    try {
      in = ClassLoader.getSystemResourceAsStream(path);
      // When the system class loader cannot see the file, its entry is read straight from the
      // rebel jar. Any failure is logged and can leave props empty.
      if (in != null) {
        props.load(in);
      } else {
        File rebelJar = ClassPathUtil.getRebelJarPath();
        byte[] bytes = FileCopier.readEntry(rebelJar, path);
        if (bytes != null) {
          props.load(new ByteArrayInputStream(bytes));
        }
      }
    } catch (Throwable e) {
      log.errorEcho(e.getMessage(), e);
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException e) {}
      }
    }
  }

  public static Set<String> getLoadedPluginNames() {
    // A read-only view backed by the live synchronized set, so it shows names added later.
    return Collections.unmodifiableSet(loadedPluginNames);
  }

  /**
   * Loads plugins from the configured paths, the plugins folder next to the rebel jar
   * and the plugin jars inside the rebel jar.
   */
  public static void initDependentPlugins(boolean parallel) {
    // The timing covers discovery, all submitted loads and the join below.
    final StopWatch sw = Timing.start("initDependentPlugins");

    // prepare plugin worker thread pool
    final ExecutorService exec = Executors.newFixedThreadPool(parallel ? Runtime.getRuntime().availableProcessors() : 1);
    // With parallel false the pool has one thread, so jars load one at a time in the order
    // submitted. Every source below only submits tasks, and the loop at the end waits for them.
    try {
      // submit work
      final List<Future<Object>> futures = new ArrayList<Future<Object>>();

      String extraPluginPaths = PluginConfig.getPlugins(); 
  
      if (extraPluginPaths != null) {
        // Paths are comma-separated and used as given, with no trimming. Missing files and non-jar
        // paths are dropped by submitJarFile.
        String[] paths = extraPluginPaths.split(",");
        for (int i=0 ; i<paths.length ; i++) {
          submitJarFile(exec, futures, new File(paths[i]));
        }
      }
  
      String springPluginPaths = PluginConfig.getPluginsBase();
  
      if (springPluginPaths != null) {
        // check all inner folder
        File springPluginFolder = new File(springPluginPaths);
        submitSpringPlugins(exec, futures, springPluginFolder);
  
        // check spring-jr-plugins folder
        submitSpringPlugins(exec, futures, new File(springPluginFolder, "spring-jr-plugins"));
  
        // check framework folder
        submitSpringPlugins(exec, futures, new File(springPluginFolder, "spring-jr-plugins/framework"));
      }
  
      // auto-detect plugins to load
      File rebelJar = ClassPathUtil.getRebelJarPath();
      File rebelDir = rebelJar.getParentFile();
      // If the rebel jar has no parent directory, getParentFile returns null and plugins resolves
      // against the working directory.
      File pluginsDir = new File(rebelDir, PLUGINS_DIR);
  
      if (pluginsDir.exists()) {
        File[] pluginJars = pluginsDir.listFiles();
        for (int i=0 ; i<pluginJars.length ; i++) {
          submitJarFile(exec, futures, pluginJars[i]);
        }
      }
  
      // Names of embedded plugin jars are cached in plugin.index in the version temp folder, so
      // later runs can skip scanning the whole rebel jar.
      if (PluginConfig.isLoadEmbeddedPlugins()) {
        try {
          List<String> jarEntries = null;

          File tempDir = null;
          File pluginIndexFile = null;
          TempIntegrationFactory factory = TempIntegrationFactory.getInstance();
          tempDir = factory.getRebelVersionTemp();
          if (tempDir != null) {
            pluginIndexFile = new File(tempDir, "plugin.index");
            if (pluginIndexFile.exists()) {
              try {
                // A read failure leaves jarEntries null, and a fresh scan follows below.
                jarEntries = FileUtil2.readLines(pluginIndexFile, "UTF-8");
              } catch (IOException e) {
                // ignore
              }
            }
          }

          URL rebelJarUrl = rebelJar.toURI().toURL();
          if (jarEntries == null) {
            jarEntries = new ArrayList<String>();
            FileCopier.scanEntries(rebelJar, new PluginJarCollector(jarEntries));
            if (pluginIndexFile != null) {
              try {
                // The list is written to a temp file in the same folder and renamed over the
                // index, so the index appears only once fully written. If the rename fails, the
                // scan simply repeats on a later run.
                File tempFile = File.createTempFile(pluginIndexFile.getName(), "tmp", tempDir);
                FileUtil2.writeLines(tempFile, "UTF-8", jarEntries);
                tempFile.renameTo(pluginIndexFile);
              } catch (IOException e) {
                //ignore
              }
            }
          }
          for (String entryName : jarEntries) {
            // For example, the entry plugins/x.jar inside file:/r/core.jar gives
            // jar:file:/r/core.jar!/plugins/x.jar.
            URL url = new URL("jar:" + rebelJarUrl + "!/" + entryName);
            futures.add(exec.submit(new DependentPluginTask(url), null));
          }
        }
        catch (MalformedURLException e) {
          log.errorEcho(null, e);
        }
      }
  
      // join
      for (Future<Object> future : futures) {
        try {
          // Waiting on each future here means the loads have finished when this method returns
          // normally.
          future.get();
        } catch (Exception e) {
          ClassPathUtil.logAndRethrow(e);
        }
      }
    } finally {
      // Runs even when discovery throws. Queued tasks may still finish, but no new ones are
      // accepted.
      exec.shutdown();
      sw.stop();
    }
  }

  private static void submitSpringPlugins(ExecutorService exec, List<Future<Object>> futures, File springPluginFolder) {
    // A folder that is missing or not a directory gives null from listFiles and is skipped.
    if (springPluginFolder.listFiles() != null)
    for (File springPlugin : springPluginFolder.listFiles()) {
      if (springPlugin.getName().endsWith("-plugin")) {
        // A folder named foo-plugin is looked up as foo-plugin/target/foo-plugin-V.jar, where V is
        // the specification version.
        submitJarFile(exec, futures, new File(springPlugin, "target/" + springPlugin.getName() + "-" + PluginConfig.getSpecificationVersion() + ".jar"));
      }
    }
  }

  private static void submitJarFile(ExecutorService exec, List<Future<Object>> futures, File jarFile) {
    // Only existing regular files whose names end in .jar are submitted. Anything else is ignored
    // without a log.
    if (jarFile.isFile() && jarFile.getName().endsWith(".jar")) {
      try {
        URL url = jarFile.toURI().toURL();
        futures.add(exec.submit(new PluginFileTask(url), null));
      }
      catch (MalformedURLException e) {
        throw ClassPathUtil.logAndRethrow(e);
      }
    }
  }

  /** Discovers and prepares the boot plugins in the classpath. */
  public static void preinitBootPlugins() {
    // Discovery runs on one thread here. After it, a plugin is preinit'ed only if it is marked
    // boot, is enabled, and its dependencies hold against the system class loader.
    LogFlusher.initDependentPlugins(false);
    ClassLoader systemClassLoader = JvmEnvironment.getSystemClassLoader();
    ClassResourceSource systemRs = new FindResourceClassResourceSource(systemClassLoader);
    for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
      try {
        Plugin plugin = entry.getValue();
        if (bootPluginIds.contains(plugin.getId()) && !isPluginDisabled(plugin.getId()) && checkDependencies(plugin, systemClassLoader, systemRs)) {
          plugin.preinit();
        }
      } catch (Throwable e) {
        // A failure in one plugin is logged and does not stop the others.
        log.errorEcho("Failed to load a plugin from " + entry.getKey(), e);
      }
    }
  }
  
  static void loadPluginFromUrl(URL jarUrl, boolean selected) {
    // The guard is entered for the whole load and exited in finally, so early returns and
    // exceptions still pair enter with exit. JarResourceSource2 returns the manifest only while
    // GuardFacade.isActive() is true.
    GuardFacade.enter();
    try {
      ResourceClassLoader loader = createLoader(jarUrl);
      if (loader == null) return;

      // A jar with no manifest, or with no JavaRebel-Plugin attribute, gives null and is skipped.
      String id = readPluginId(loader, jarUrl);
      if (id == null) return;
      
      // An id already in plugins is not loaded again.
      if (plugins.containsKey(id)) return;
  
      log.info("Found dependent plugin '" + id + "' from " + jarUrl);
  
      loadPlugin(loader, id, jarUrl, selected);
    } finally {
      GuardFacade.exit();
    }
  }

  private static void loadPlugin(ResourceClassLoader loader, String id, URL jarUrl, boolean selected) {
    // close stays true until both maps hold the loader, so the finally block closes the loader on
    // every failure path.
    boolean close = true;
    StopWatch sw = Timing.start("plugin#load");
    try {
      // The manifest id is a class name. For example, com.x.MyPlugin becomes the resource
      // com/x/MyPlugin.class, whose bytes are validated before the class is loaded.
      String className = id.replace('.', '/') + ".class";
  
      byte[] bytes = loader.getResourceBytes(className);
  
      InternalFactory.getInstance().getPluginIntegration().validatePlugin(bytes);
  
      Class<?> pluginClass = loader.loadClass(id);
      Plugin plugin = (Plugin) pluginClass.newInstance();

      // For a selected jar, the id the plugin itself reports is enabled. That id can differ from
      // the manifest key used for the maps.
      if (selected) {
        String newPluginId = plugin.getId();
        enabledPluginIds.add(newPluginId);
      }

      plugins.put(id, plugin);
      loaders.put(id, loader);

      close = false;
    } catch (UnsupportedClassVersionError e) {
  
      // A plugin built for a newer Java version is logged at info level rather than as an error.
      log.info("Failed to load a plugin from " + jarUrl + ": " + e.getMessage());
      log.info(e.getClass().getName() + ": " + e.getMessage());
      
    } catch (Throwable e) {
  
      log.errorEcho("Failed to load a plugin from " + jarUrl, e);
  
    } finally {
      sw.stop();
      
      if (close) {
        try {
          loader.close();
        } catch (IOException e) {
          log.error(e);
        }
      }
    }
  }

  private static ResourceClassLoader createLoader(URL jarUrl) {
    StopWatch sw = Timing.start("plugin#createLoader");
    try {
      // Any failure to build the loader is logged and returns null, which the caller treats as a
      // jar to skip.
      return new ResourceClassLoader(jarUrl, true);
    } catch (Throwable e) {
      log.errorEcho("Failed to read a plugin from " + jarUrl, e);
      return null;
    } finally {
      sw.stop();
    }
  }

  private static String readPluginId(ResourceClassLoader loader, URL jarUrl) {
    StopWatch sw = Timing.start("plugin#loadManifest");
    try {
      Resource mf = loader.getResourceSource().getLocalResource("META-INF/MANIFEST.MF");

      if (mf == null) {
        log.error("Manifest missing for plugin " + jarUrl);
        return null;
      }

      byte[] manifestBytes = mf.getBytes();
      Manifest manifest = new Manifest(new ByteArrayInputStream(manifestBytes));
      // Gives null when the attribute is absent. An unreadable manifest is logged and rethrown.
      return manifest.getMainAttributes().getValue("JavaRebel-Plugin");
    } catch (IOException e) {
      throw ClassPathUtil.logAndRethrow(e);
    } finally {
      sw.stop();
    }
  }
  
  /**
   * Builds the selection for one loader. Each enabled plugin whose dependencies pass adds its
   * class name and its own loader's resource source, and the sources are merged into one
   * composite.
   */
  public static PluginSelection collectPlugins(ClassLoader loader, ClassResourceSource rs) {
    List<ResourceSource> list = new ArrayList<ResourceSource>();
    Set<String> startupPlugins = new HashSet<String>();
    for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
      try {
        Plugin plugin = e.getValue();
        if (!isPluginDisabled(plugin.getId()) && checkDependencies(plugin, loader, rs)) {
          Class<?> pluginClass = plugin.getClass();
          startupPlugins.add(pluginClass.getName());
          list.add(loaders.get(e.getKey()).getResourceSource());
        }
      }
      catch (Throwable t) {
        // A plugin that fails is logged and left out, and the rest are still collected.
        log.errorEcho("Failed to load a plugin from " + e.getKey(), t);
      }
    }
    ResourceSource resourceSource = CompositeResourceSource.combine(list.toArray(new ResourceSource[list.size()])); 
    return new PluginSelection(startupPlugins, resourceSource);
  }

  public static Collection<Plugin> getPlugins() {
    // A live view of the synchronized map's values.
    return plugins.values();
  }

  public static boolean isPluginEnabled(String id) {
    if (id == null) return false;
    // An explicit rebel.<id> setting overrides plugin.properties either way, so rebel.foo=false
    // disables foo even if plugin.properties enables it. Without that setting, the id must be
    // enabled and embedded plugin loading must be on.
    if (PluginConfig.getSetting("rebel." + id) != null) {
      return PluginConfig.getBooleanSetting("rebel." + id);
    } else {
      return enabledPluginIds.contains(id) && PluginConfig.isLoadEmbeddedPlugins();
    }
  }

  public static boolean isPluginDisabled(String id) {
    return !isPluginEnabled(id);
  }

  public static boolean startPlugin(ClassLoader loader, Class<?> pluginClass, boolean startAll) {
    // A class that has already started returns false. Every other path returns true, including
    // failures and plugins that stay disabled.
    if (startedClasses.containsKey(pluginClass)) {
      return false; // already started
    }
    try {
      // A new instance is made on each call, so the instance held in plugins is not the one
      // started here.
      Plugin plugin = (Plugin) pluginClass.newInstance();

      // startAll skips the enabled check. A plugin without a getId implementation yields a null id
      // and counts as disabled.
      if (startAll || isPluginEnabled(getPluginId(plugin))) {
        log.info("Starting plugin {} from {} in {}", pluginClass.getName(), describeClassSource(pluginClass), MiscUtil.identityToString(loader));

        preinitPlugin(plugin);
      }
    }
    catch (Throwable t) {
      String msg = "Failed to start a plugin " + pluginClass.getName() + " in " + MiscUtil.identityToString(loader);
      log.errorEcho(msg, t);
    }
    return true;
  }

  private static void preinitPlugin(Plugin plugin) {
    // The class is recorded before preinit runs, so a preinit that throws still counts as started.
    startedClasses.put(plugin.getClass(), Boolean.TRUE);
    StopWatch sw = Timing.start("plugin#preinit");
    try {
      plugin.preinit();
    } finally {
      sw.stop();
    }
  }
  
  private static String getPluginId(Plugin plugin) {
    try {
      return plugin.getId();
    } catch (AbstractMethodError e) {
      return null;
    }
  }
  
  private static String describeClassSource(Class<?> pluginClass) {
    String where = "[unknown]";
    try {
      URL url =  ClassPathUtil.getUrlForClass(pluginClass);
      // Prefers the inner URL of a nested jar, otherwise the path of the jar file holding the
      // class. Any failure leaves [unknown].
      URL innerUrl = JarResource.getInnerUrl(url); 
      
      if (innerUrl != null) {
        where = innerUrl.toString();
      } else {
        File file = ClassPathUtil.getJarFileForURL(url);
        if (file != null) where = file.getPath(); 
      }
    } catch (Exception e) { }
    return where;
  }

  /**
   * Starts the plugin classes marked as boot plugins. Only runs once - any call
   * after the first will do nothing.
   */
  public static synchronized void loadBootPlugins() {
    if (bootPluginsStarted) return;
    bootPluginsStarted = true;
    // Boot classes start with a null loader and startAll set to true, so the enabled check is
    // skipped for them.
    Collection<Class<?>> bootPluginClasses = InternalFactory.getInstance().getPluginIntegration().getBootPluginClasses();
    if (bootPluginClasses != null) { 
      for (Class<?> aClass : bootPluginClasses) {
        startPlugin(null, aClass, true);
      }
    }
  }

  public static void startPlugins(ClassLoader loader, Set<String> startupPlugins) {
    // Boot plugins are made sure to have started before any plugin specific to this loader.
    loadBootPlugins();
    String startupClassName = PluginConfig.getPlugin();
    if (startupClassName != null || !startupPlugins.isEmpty()) {
      try {
        // The attempt to load this class through the target loader ignores a missing class and
        // only logs any other failure.
        loader.loadClass(LogFlusher.class.getName()); // make sure we can see this class
      } catch (ClassNotFoundException e) {
        //ignore
      } catch (Throwable t) {
        log.error("Failed to load", t);
      }
    }

    GuardFacade.enter();
    try {
      // The one configured startup class starts with startAll set to true. A class the loader
      // cannot find is ignored.
      if (startupClassName != null) {
        try {
          Class<?> startupClass = loader.loadClass(startupClassName);
          startPlugin(loader, startupClass, true);
        } catch (ClassNotFoundException e) {
          // ignore
        } catch (Throwable t) {
          log.errorEcho("Failed to start a plugin " + startupClassName, t);
        }
      }
    } finally {
      GuardFacade.exit();
    }
    
    for (String pluginName : startupPlugins) {
      try {
        Class<?> pluginClass = loader.loadClass(pluginName);
        // A class that resolves from another loader is not started here, so the same plugin class
        // is not preinit'ed again for each child loader.
        if (pluginClass.getClassLoader() == loader) { // only start plugins defined by this loader
          startPlugin(loader, pluginClass, false);
        } else if (log.isInfoEnabled()) {
          log.info("Plugin " + pluginName + " cannot be started on " + MiscUtil.identityToString(loader) + " as it is already loaded by " + MiscUtil.identityToString(pluginClass.getClassLoader()));
        } 
      } catch (Throwable t) {
        log.errorEcho("Failed to start plugins " + startupPlugins + " " + MiscUtil.identityToString(loader), t);
      }
    }
  }

  private static boolean checkDependencies(Plugin plugin, ClassLoader loader, ClassResourceSource rs) {
    StopWatch sw = Timing.start("plugin#checkDependencies");
    // The monitor key is per loader, so isCheckingDependencies can report a check running for that
    // loader. The exit in finally clears it even when the check throws.
    String monId = dependencyMonitorKey(loader);
    MonitorUtil.enter(monId);
    try {
      boolean ok = plugin.checkDependencies(loader, rs);
      if (log.isTraceEnabled()) {
        log.trace("Check dependencies for " + plugin.getClass() + " in " + MiscUtil.identityToString(loader) + " returned " + ok);
      } 
      return ok;
    } finally {
      MonitorUtil.exit(monId);
      sw.stop();
    }
  }

  public static boolean isCheckingDependencies(ClassLoader loader) {
    return MonitorUtil.isActive(dependencyMonitorKey(loader));
  }
  
  private static String dependencyMonitorKey(ClassLoader loader) {
    return "Plugin.checkDependencies(" + MiscUtil.identityToString(loader) + ")";
  }
  
  public static long getTotalSize() {
    // Adds up the resource timestamp of each loaded plugin's class loader.
    long sum = 0;
    for (ResourceClassLoader loader : loaders.values())
      sum += loader.getResourceTimestamp();
    return sum;
  }
}
