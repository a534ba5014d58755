/*
 * Discovers plugin jars, creates one plugin instance per declared class name, decides which plugin
 * ids are enabled and starts plugins inside application class loaders. The static block fills
 * enabledIds and disabledIds from the plugin properties. loadPluginJars feeds loadPluginJar, which
 * fills pluginsByClass and pluginLoaders; collectPlugins reads those maps to pick plugins whose
 * dependency check passes in a given loader. startPlugins then starts boot plugins once and starts
 * the picked classes in that loader, with startedClasses keeping a class from starting twice.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.profile.ProfileFactory;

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
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class PluginLoader implements PluginProvider {

  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  public static final String PLUGINS_DIR = "plugins";

  /**
   * Plugin instance per manifest class name; the key also makes the first jar declaring a class
   * win.
   */
  private static final Map<String, Plugin> pluginsByClass = new HashMap<String, Plugin>();

  /**
   * Same keys as pluginsByClass; supplies each plugin's resource source and size.
   */
  private static final Map<String, PluginClassLoader> pluginLoaders = new HashMap<String, PluginClassLoader>();
  /**
   * Weak keys don't keep started classes alive; the map is wrapped synchronized.
   */
  private static final Map<Class<?>, Boolean> startedClasses = Collections.synchronizedMap(new WeakHashMap<Class<?>, Boolean>());
  /**
   * Ids switched on by the properties or by loading a jar with enable set.
   */
  private static final Set<String> enabledIds = new HashSet<String>();
  private static Set<String> disabledIds = new HashSet<String>();

  /**
   * Set by startBootPlugins so boot plugins start at most once.
   */
  private static boolean bootDone;

  static {
    Properties props = readPluginProperties();
    if (props == null) {
      LOG.info("Could not find plugin.properties - all plugins are disabled by default");
    } else {
      // Example: when isLrAgent is true, a value containing jr-only puts the id in disabledIds,
      // lr-enabled enables it and lr-disabled leaves it unset; otherwise lr-only, jr-enabled and
      // jr-disabled take those roles.
      String allowed = AgentTitleCheck.isLrAgent() ? "jr-only" : "lr-only";
      String other = AgentTitleCheck.isLrAgent() ? "lr-" : "jr-";
      String enabled = other + "enabled";
      String disabled = other + "disabled";
      Iterator i = props.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry) i.next();
        String id = (String) e.getKey();
        String props2 = (String) e.getValue();
        // Substring checks run in order and the first hit wins; on the non-lr agent a value
        // "jr-disabled,true" stays unset despite containing true.
        if (props2.indexOf(allowed) != -1) {
          disabledIds.add(id);
        } else if (props2.indexOf(enabled) != -1) {
          enabledIds.add(id);
        } else if (props2.indexOf(disabled) != -1) {
          // Do nothing.
        } else if (props2.indexOf(String.valueOf(true)) != -1 ||
            ((props2.indexOf("win") != -1) && org.zeroturnaround.javarebel.integration.util.EnvironmentUtil.isWindows()) ||
            ((props2.indexOf("mac") != -1) && org.zeroturnaround.javarebel.integration.util.EnvironmentUtil.isMac()) ||
            ((props2.indexOf("linux") != -1) && org.zeroturnaround.javarebel.integration.util.EnvironmentUtil.isLinux())) {
          enabledIds.add(id);
        }
      }
    }
    bootDone = false;
  }

  /**
   * The second file loads into the same Properties, so its keys override the first's; an empty
   * result becomes null.
   */
  private static Properties readPluginProperties() {
    Properties props = new Properties();
    loadPropertiesFile(props, PLUGINS_DIR + "/plugin.properties");
    if (AgentTitleCheck.isLrAgent()) {
      loadPropertiesFile(props, PLUGINS_DIR + "/lr-plugin.properties");
    }
    return !props.isEmpty() ? props : null;
  }

  private static void loadPropertiesFile(Properties props, String propFile) {
    InputStream propStream = null;
    try {
      // Read through the system class loader; any Throwable is logged and keeps whatever was
      // loaded before it.
      propStream = ClassLoader.getSystemResourceAsStream(propFile);
      if (propStream != null) {
        props.load(propStream);
      }
    } catch (Throwable x) {
      LOG.errorEcho(null, x);
    } finally {
      if (propStream != null) {
        try {
          propStream.close();
        } catch (IOException e) {
          // Do nothing.
        }
      }
    }
  }

  /**
   * Sources are read in a fixed order: the comma-separated rebel.plugins list, jars directly in
   * the plugins folder beside the rebel jar, then jars embedded in the rebel jar. Since
   * loadPluginJar skips a class name it already knows, the earliest source wins; only the first
   * two pass enable as true.
   */
  public static void loadPluginJars() {
    // Load plugin from property pointing to the jar.
    String fromProperty = ConfigProperties.getString("rebel.plugins");
    if (fromProperty != null) {
      String[] plugins = fromProperty.split(",");
      for (int i = 0; i < plugins.length; i++) {
        try {
          // A malformed path aborts the whole load through logAndRethrow.
          loadPluginJar(new File(plugins[i]).toURI().toURL(), true);
        } catch (MalformedURLException e) {
          throw RebelJarUtil.logAndRethrow(e);
        }
      }
    }

    // Load plugins from plugins folder.
    File rebelJar = RebelJarUtil.getRebelJarPath();
    File pluginsFolder = new File(rebelJar.getParentFile(), PLUGINS_DIR);
    if (pluginsFolder.exists()) {
      File[] files = pluginsFolder.listFiles();
      for (int i = 0; i < files.length; i++) {
        File f = files[i];
        if (f.isFile() && f.getName().endsWith(".jar")) {
          try {
            loadPluginJar(f.toURI().toURL(), true);
          } catch (MalformedURLException e) {
            throw RebelJarUtil.logAndRethrow(e);
          }
        }
      }
    }

    // Iterate over files in rebel jar trying to find plugin jars.
    if (RebelEnvironment.isLoadEmbeddedPlugins()) {
      File jarFile = RebelJarUtil.getRebelJarPath();
      ZipUtil.walk(jarFile, new PluginJarEntryVisitor(jarFile));
    }
  }

  static void loadPluginJar(URL url, boolean enable) {
    // The guard brackets the whole load and is exited in the outer finally, even on early returns.
    ClassLoadingGuard.enter();
    boolean add = false;
    try {
      PluginClassLoader loader = null;
      PerfTimer p = PerfTimer.start("loadPlugin");
      try {
        loader = new PluginClassLoader(url);
      } catch (Throwable x) {
        LOG.errorEcho("Failed to read a plugin from " + url, x);
        return;
      } finally {
        if (p != null) {
          p.stop();
        }
      }

      // A jar without a manifest is closed and dropped.
      Resource r = loader.getSource().getLocalResource("META-INF/MANIFEST.MF");
      if (r == null) {
        try {
          loader.close();
        } catch (IOException e) {
          LOG.error(null, e);
        }
        return;
      }
      ByteArrayInputStream bais = new ByteArrayInputStream(r.getBytes());
      try {
        Manifest mf = new Manifest(bais);
        // No plugin attribute: the finally below closes the loader because add is still false.
        if (mf.getMainAttributes() == null || mf.getMainAttributes().getValue("JavaRebel-Plugin") == null) {
          return;
        }
        String className = mf.getMainAttributes().getValue("JavaRebel-Plugin");
        // A later jar declaring a known class is closed by the finally.
        if (pluginsByClass.containsKey(className)) {
          return;
        }
        try {
          LOG.info("Found dependent plugin '" + className + "' from " + url);
          byte[] bytes = loader.getResourceBytes(className.replace('.', '/') + ".class");
          // Bytecode check
          InternalFactory.getInstance().getPluginIntegration().validatePlugin(bytes);
          Plugin plugin = (Plugin) loader.loadClass(className).newInstance();
          if (enable) {
            String id = plugin.getId();
            enabledIds.add(id);
          }
          pluginsByClass.put(className, plugin);
          pluginLoaders.put(className, loader);
          add = true; // Keep the loader (it's used to load plugins).
        } catch (UnsupportedClassVersionError e) {
          LOG.info("Failed to load a plugin from " + url + ": " + e.getMessage());
          LOG.info(e.getClass().getName() + ": " + e.getMessage());
        } catch (Throwable e) {
          LOG.errorEcho("Failed to load a plugin from " + url, e);
        }
      } catch (IOException e) {
        // Only manifest parsing errors reach here, rethrown after the finally closes the stream
        // and loader.
        throw RebelJarUtil.logAndRethrow(e);
      } finally {
        try {
          bais.close();
        } catch (IOException e) {
          LOG.error(null, e);
        }
        try {
          if (!add && loader != null) {
            loader.close();
          }
        } catch (IOException e) {
          LOG.error(null, e);
        }
      }
    } finally {
      ClassLoadingGuard.exit();
    }
  }

  /**
   * Each known plugin's dependency check runs against the given loader. Passing plugins for which
   * isPluginAllowed returns false add their class name and jar source; every passing plugin adds a
   * framework name for usage reporting.
   */
  public static PluginCollection collectPlugins(ClassLoader classLoader, ClassResourceSource baseSource) {
    List<ResourceSource> sources = new ArrayList<ResourceSource>();
    Set<String> classNames = new HashSet<String>();
    Set<String> frameworkNames = new HashSet<String>();
    for (Map.Entry<String, Plugin> e : pluginsByClass.entrySet()) {
      try {
        Plugin p = e.getValue();
        if (checkDependencies(p, classLoader, baseSource)) {
          if (!isPluginAllowed(p.getId())) {
            classNames.add(p.getClass().getName());
            sources.add(pluginLoaders.get(e.getKey()).getSource());
          }
          // Example: com.x.SpringPluginV2 becomes SpringPluginV2, then Spring; a class named just
          // Plugin gives an empty name that is skipped.
          String name = p.getClass().getName();
          if (name.indexOf('.') > -1) {
            name = name.substring(name.lastIndexOf('.') + 1);
          }
          String lc = name.toLowerCase(Locale.ENGLISH);
          if (lc.indexOf("plugin") != -1) {
            name = name.substring(0, name.toLowerCase().indexOf("plugin"));
          }
          if (StringUtils.hasText(name)) {
            frameworkNames.add(name);
          }
        }
      } catch (Throwable x) {
        LOG.errorEcho("Failed to load a plugin from " + e.getKey(), x);
      }
    }
    if (RebelEnvironment.isUsageReporting()) {
      LicenseStore.addUsedFrameworks(frameworkNames);
    }
    return new PluginCollection(classNames, ResourceSources.compose(sources.toArray(new ResourceSource[sources.size()])));
  }

  public static Collection<Plugin> getPlugins() {
    return pluginsByClass.values();
  }

  /**
   * An explicit rebel.<id> setting wins either way; otherwise the id must be in enabledIds and
   * embedded plugin loading must be on, so rebel.foo=false disables foo even if enabledIds holds
   * it.
   */
  public static boolean isPluginEnabled(String id) {
    if (id == null) {
      return false;
    }
    if (ConfigProperties.getString("rebel." + id) != null) {
      return ConfigProperties.getSettings().getBoolean("rebel." + id);
    }
    return enabledIds.contains(id) && RebelEnvironment.isLoadEmbeddedPlugins();
  }

  /**
   * True only for ids neither in disabledIds nor enabled; a null id gives true.
   */
  public static boolean isPluginAllowed(String id) {
    return !disabledIds.contains(id) && !isPluginEnabled(id);
  }

  public static String[] splitWrapped(String str) {
    str = StringWrapper.wrap(str, 80);
    return StringUtils.split(str, Delimiters.WRAP_SEPARATOR);
  }

  /**
   * Returns false only for an already started class; disabled or failing plugins still return
   * true. The class is instantiated before the enabled check, and force skips that check.
   */
  public static boolean startPlugin(ClassLoader loader, Class<?> clazz, boolean force) {
    if (startedClasses.containsKey(clazz)) {
      return false;
    }

    try {
      String name = clazz.getName();
      String where = describePluginSource(clazz);

      Plugin plugin = (Plugin) clazz.newInstance();
      String pluginId = null;
      // support for plugins that don't implement getId()
      try {
        pluginId = plugin.getId();
      } catch (AbstractMethodError e) {
        // ignore, the plugin does not return an id
      }
      boolean enabled = force || isPluginEnabled(pluginId);
      if (enabled) {
        LOG.info("Started plugin " + name + " from " + where + " in " + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(loader));
        // Marked started before preinit, so a plugin whose preinit throws is not tried again.
        startedClasses.put(clazz, Boolean.TRUE);

        PluginClassNotifier.notifyPluginStarted(loader, clazz.getName());

        PerfTimer p = PerfTimer.start("plugin#preinit");
        try {
          plugin.preinit();
        } finally {
          if (p != null) {
            p.stop();
          }
        }
      }
    } catch (final Throwable x) {
      String message = "Failed to start a plugin " + clazz.getName() + " in " + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(loader);
      LOG.errorEcho(message, x);
    }
    return true;
  }

  /**
   * Prefers a file URL for the class location, then the containing jar's path, else [unknown]; any
   * exception keeps the default.
   */
  private static String describePluginSource(Class<?> clazz) {
    String where = "[unknown]";
    try {
      URL url = RebelJarUtil.getUrlForClass(clazz);
      URL filesystemFile = UrlHelper.toFileUrl(url);
      if (filesystemFile != null) {
        where = filesystemFile.toString();
      } else {
        File jarFile = RebelJarUtil.getJarFileForURL(url);
        if (jarFile != null) {
          where = jarFile.getPath();
        }
      }
    } catch (Exception x) {
      // we failed to describe where this class came from
    }
    return where;
  }

  /**
   * bootDone is set first under the lock, so concurrent callers, and a boot plugin calling back in
   * on the same thread, return at once. Boot plugins start forced in the system class loader, then
   * the profile's afterBootPlugins runs.
   */
  public static synchronized void startBootPlugins() {
    if (bootDone) {
      return;
    }
    bootDone = true;

    ClassLoader cl = ClassLoader.getSystemClassLoader();
    Collection<Class<?>> bootPlugins = InternalFactory.getInstance().getPluginIntegration().getBootPluginClasses();
    if (bootPlugins != null) {
      for (Class<?> cls : bootPlugins) {
        startPlugin(cl, cls, true);
      }
    }
    ProfileFactory.getProfile().afterBootPlugins();
  }

  /**
   * Order: boot plugins, then a loadClass of this class in the target loader with
   * ClassNotFoundException ignored, then the class named by rebel.plugin forced, then each
   * collected class.
   */
  public static void startPlugins(ClassLoader loader, Set<String> pluginClasses) {
    startBootPlugins();

    try {
      loader.loadClass(PluginLoader.class.getName());
    } catch (final ClassNotFoundException x) {
      // Do nothing.
    } catch (final Throwable x) {
      LOG.error("Failed to load plugin interface", x);
    }

    ClassLoadingGuard.enter();
    try {
      String pluginName = ConfigProperties.getString("rebel.plugin");
      if (pluginName != null) {
        try {
          startPlugin(loader, loader.loadClass(pluginName), true);
        } catch (final ClassNotFoundException x) {
          // Do nothing.
        } catch (final Throwable x) {
          LOG.errorEcho("Failed to start a plugin " + pluginName, x);
        }
      }
    } finally {
      ClassLoadingGuard.exit();
    }

    // Start plugins
    for (Iterator<String> i = pluginClasses.iterator(); i.hasNext();) {
      String className = i.next();
      try {
        Class<?> cls = loader.loadClass(className);
        // A class resolved through another loader, such as a parent, is skipped, so a plugin only
        // starts in the loader that defines it.
        if (cls.getClassLoader() == loader) {
          startPlugin(loader, cls, false);
        } else {
          if (LOG.isInfoEnabled()) {
            LOG.info("Plugin " + className + " cannot be started on " + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(loader) + " as it is already loaded by " + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(cls.getClassLoader()));
          }
        }
      } catch (Throwable x) {
        LOG.errorEcho("Failed to start plugins " + pluginClasses +" "+ org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(loader) , x);
      }
    }
  }

  /**
   * Enters, and in finally exits, a MonitorUtil section named after the loader's identity;
   * isCheckingDependencies queries that same name.
   */
  private static boolean checkDependencies(Plugin plugin, ClassLoader loader, ClassResourceSource parentSource) {
    PerfTimer profiler = PerfTimer.start("plugin#checkDependencies");
    String name = dependencyLockName(loader);
    MonitorUtil.enter(name);
    try {
      boolean res = plugin.checkDependencies(loader, parentSource);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Check dependencies for " + plugin.getClass() + " in " + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(loader) + " returned " + res);
      }
      return res;
    } finally {
      MonitorUtil.exit(name);
      if (profiler != null) {
        profiler.stop();
      }
    }
  }

  public static boolean isCheckingDependencies(ClassLoader loader) {
    return MonitorUtil.isActive(dependencyLockName(loader));
  }

  private static String dependencyLockName(ClassLoader loader) {
    return "Plugin.checkDependencies(" + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(loader) + ")";
  }

  /**
   * Sums the sizes of kept plugin loaders; loaders without a JarResources source add 0.
   */
  public static long getTotalSize() {
    long total = 0;
    for (Iterator<PluginClassLoader> iterator = pluginLoaders.values().iterator(); iterator.hasNext();) {
      PluginClassLoader loader = (PluginClassLoader) iterator.next();
      total += loader.getSize();
    }
    return total;
  }
}
