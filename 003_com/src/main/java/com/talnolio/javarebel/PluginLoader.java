/*
 * Finds plugins and starts them. Plugin jars come from the rebel.plugins property and, when the
 * config allows it, the agent directory. Each jar's manifest names a class under JavaRebel-Plugin,
 * which is instantiated and kept with its own class loader in two static maps keyed by that class
 * name. collectPluginSources loads these once on its first call, then asks each plugin whether it
 * applies to a given loader and merges the matching plugins' resources. Separately, startPlugins
 * finds plugin classes through a context loader, and startPlugin decides, announces and
 * preinitialises each one, tracked in static sets.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class PluginLoader {

  /**
   * Plugin instances keyed by the class name from their manifest; loadPluginJar fills this map and
   * collectPluginSources reads it alongside pluginLoaders under the same key.
   */
  private static Map/*<String,Plugin>*/ plugins = new HashMap();
  
  /**
   * Class loader for each plugin jar, keyed like plugins, so collectPluginSources can fetch that
   * jar's resource source.
   */
  private static Map/*<String,JRebelClassLoader>*/ pluginLoaders = new HashMap();
  
  /**
   * Set of started plugins (used to prevent starting a plugin twice).
   */
  private static Set startedPlugins = new HashSet();
  /**
   * Plugin ids whose banner was already printed, so startPlugin announces each id once even when
   * the plugin is evaluated again.
   */
  private static Set announcedPlugins = new HashSet();
  private static boolean initialized = false;
  
  private static Set defaultEnabledPlugins = new HashSet();
  
  static {
    defaultEnabledPlugins.add("servlet_integration_plugin");
    defaultEnabledPlugins.add("fileservlet_plugin");
    defaultEnabledPlugins.add("catalina_plugin");
    defaultEnabledPlugins.add("jasper_plugin");
    defaultEnabledPlugins.add("spring_plugin");
  }

  public static void loadPlugins() {
    // rebel.plugins holds comma-separated file paths; each piece is used untrimmed and turned into
    // a URL, and a malformed one aborts loading with an unchecked exception.
    if (System.getProperty("rebel.plugins") != null) {
      String[] paths = System.getProperty("rebel.plugins").split(",");
      for (int i = 0; i < paths.length; i++) {
        try {
          loadPluginJar(new File(paths[i]).toURI().toURL());
        } catch (MalformedURLException e) {
          throw AgentLocator.toUnchecked(e);
        }
      }
    }

    if (RebelConfig.isPluginDirEnabled()) {
      File agentDir = AgentLocator.getAgentDir();
      ContentArchiver.traverse(agentDir, new PluginDirHandler(agentDir));
    }
  }

  /**
   * Reads one jar's manifest and, when it names a class under JavaRebel-Plugin, instantiates that
   * class through a new loader for the jar. A jar with no manifest or no such attribute is
   * ignored, and the first jar to register a class name wins.
   */
  static void loadPluginJar(URL url) {
    // The enterResource call and the exitResource call in the outer finally bracket all the work,
    // including the early return when no manifest exists.
    InstrumentationRegistry.enterResource();
    try {
      JRebelClassLoader loader = new JRebelClassLoader(url);
  
      Resource manifestResource = loader.getResourceSource()
          .getLocalResource("META-INF/MANIFEST.MF");
      if (manifestResource == null) {
        return;
      }
  
      InputStream manifestStream = new ByteArrayInputStream(manifestResource.getBytes());
      try {
        Manifest mf = new Manifest(manifestStream);
  
        if (mf.getMainAttributes() != null) {
          if (mf.getMainAttributes().getValue("JavaRebel-Plugin") != null) {
            String pluginClass = mf.getMainAttributes().getValue("JavaRebel-Plugin");
            if (!plugins.containsKey(pluginClass)) {
              try {
                RebelLogger.log("Found dependent plugin '"+pluginClass+"' from "+url);
                Class clazz = loader.loadClass(pluginClass);
                // The instance and its loader go under the same key; if loading or instantiation
                // throws, neither map changes and the failure is only reported.
                plugins.put(pluginClass, clazz.newInstance());
                pluginLoaders.put(pluginClass, loader);
              } catch (Throwable e) {
                RebelLogger.echo("JRebel: Failed to load a plugin from "+url);
                RebelLogger.errorEcho(e);
              }
            }
          }
        }
      } catch (IOException e) {
        throw AgentLocator.toUnchecked(e);
      } finally {
        try {
          manifestStream.close();
        } catch (IOException e) {
          RebelLogger.error(e);
        }
      }
    } finally {
      InstrumentationRegistry.exitResource();
    }
  }

  /**
   * Returns the class names of plugins whose checkDependencies accepts this loader and source,
   * plus the combined resource sources of their jars. The method is synchronized so that the
   * one-time loading guarded by initialized runs only once.
   */
  public static synchronized PluginSources collectPluginSources(ClassLoader cl, ClassResourceSource source) {
    if (!initialized) {
      initialized = true;
      loadPlugins();
    }
    
    List resources = new ArrayList();
    Set pluginsToUse = new HashSet();
    if (isClassWorldsLoader(cl)) {
      // class worlds loaders get no plugins
      return new PluginSources(pluginsToUse, null);
    }
    
    for (Iterator i = plugins.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry)i.next();
      try {
        Plugin plugin = (Plugin) entry.getValue();
        // A plugin that throws here is logged and skipped, and the loop continues with the
        // remaining plugins.
        if (plugin.checkDependencies(cl, source)) {
          pluginsToUse.add(plugin.getClass().getName());
          resources.add(((JRebelClassLoader) pluginLoaders.get(entry.getKey())).getResourceSource());
        }
      } catch (Throwable e) {
        RebelLogger.echo("JRebel: Failed to load a plugin from "+entry.getKey());
        RebelLogger.errorEcho(e);
      }
    }
    
    return new PluginSources(pluginsToUse, CompositeResourceSource.combineArray((ResourceSource[]) resources.toArray(new ResourceSource[0])));
  }

  private static boolean isClassWorldsLoader(ClassLoader cl) {
    // Checks the loader's class and every superclass by package prefix, so subclasses of a
    // classworlds loader also match and get an empty set with a null resource source.
    for (Class clazz = cl.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
      if (clazz.getName().startsWith("org.codehaus.classworlds"))
        return true;
    }
    return false;
  }

  /**
   * Starts one plugin class. It reads the optional metadata, decides whether the plugin is
   * enabled, prints a banner once per id, and calls preinit only when enabled. All failures are
   * caught and reported to the caller.
   */
  public static void startPlugin(ClassLoader contextLoader, Class c, boolean force) {
    // Only plugins that were enabled and preinitialised are recorded, so a disabled plugin is
    // re-evaluated on each call. The set holds Class objects, so the same name from another loader
    // counts separately.
    if (startedPlugins.contains(c)) {
      return;
    }
    StartupTrace.mark("Plugin: "+c.getName());
    try {
      String className = c.getName();
      String filePath = "[unknown]";
      try {
        filePath = AgentLocator.getClassLocation(c).getPath();
      } catch (Exception e) {}
      Plugin plugin = (Plugin) c.newInstance();
      
      String pluginId = null;
      // Each metadata getter is optional: a plugin built against an interface without that method
      // throws AbstractMethodError, and the value stays null.
      try {
        pluginId = plugin.getId();
      } catch (AbstractMethodError e) {}

      String pluginName = null;
      try {
        pluginName = plugin.getName();
      } catch (AbstractMethodError e) {}

      String description = null;
      try {
        description = plugin.getDescription();
      } catch (AbstractMethodError e) {}
      
      String author = null;
      try {
        author = plugin.getAuthor();
      } catch (AbstractMethodError e) {}

      String website = null;
      try {
        website = plugin.getWebsite();
      } catch (AbstractMethodError e) {}
      
      // Precedence is the rebel.<id> property, then force, then the default set. With no id, only
      // force can enable.
      boolean enabled = force;
      // Boolean.getBoolean is true only when the text is true, ignoring case, so
      // -Drebel.spring_plugin=yes disables the plugin even when force is set.
      if (pluginId != null && System.getProperty("rebel."+pluginId) != null) {
        enabled = Boolean.getBoolean("rebel."+pluginId);
      } else if (!enabled && pluginId != null) {
        enabled = defaultEnabledPlugins.contains(pluginId);
      }
      
      if (pluginId != null && pluginName != null && !announcedPlugins.contains(pluginId)) {
        RebelLogger.echo();
        if (enabled) {
          RebelLogger.echo("=============================== [JRebel "+pluginName+"] ===============================");
          RebelLogger.echo("Plugins are contributed by third party and can cause compatibility problems.");
          RebelLogger.echo("If you have any troubles set -Drebel."+pluginId+"=false to disable it.");
          if (description != null) {
            RebelLogger.echo("------------------------------------------------------------------------------------------");
            String[] lines = StringUtil.split(TextUtil.wrap("Description: "+description, 80), Constants.LINE_SEPARATOR);
            for (int i = 0; i < lines.length; i++) {
              RebelLogger.echo(lines[i]);
            }
          }
          if (author != null || website != null) {
            RebelLogger.echo("------------------------------------------------------------------------------------------");
            if (author != null) {
              RebelLogger.echo("Contributed by: "+author);
            }
            if (website != null) {
              RebelLogger.echo("More information at: "+website);
            }
          }
          RebelLogger.echo("=============================== [/JRebel "+pluginName+"] ==============================");
        } else {
          // Disabled plugins are still announced once, showing the property that would turn them
          // on.
          RebelLogger.echo("=============================== [JRebel "+pluginName+" DISABLED] ==============================");
          RebelLogger.echo("You can enable "+pluginName+" by setting -Drebel."+pluginId+"=true.");
          if (description != null) {
            RebelLogger.echo("------------------------------------------------------------------------------------------");
            String[] lines = StringUtil.split(TextUtil.wrap("Description: "+description, 80), Constants.LINE_SEPARATOR);
            for (int i = 0; i < lines.length; i++) {
              RebelLogger.echo(lines[i]);
            }
          }
          if (author != null || website != null) {
            RebelLogger.echo("------------------------------------------------------------------------------------------");
            if (author != null) {
              RebelLogger.echo("Contributed by: "+author);
            }
            if (website != null) {
              RebelLogger.echo("More information at: "+website);
            }
          }
          RebelLogger.echo("=============================== [/JRebel "+pluginName+" DISABLED] =============================");
        }
        RebelLogger.echo();
        // Recorded after printing whether the plugin is enabled or not, so later calls for the
        // same id stay silent.
        announcedPlugins.add(pluginId);
      }
      
      if (enabled) {
        RebelLogger.log("JRebel: Started plugin "+className+" from "+filePath);  
        plugin.preinit();
        // Added only after preinit returns; if preinit throws, the class is not marked and a later
        // call tries again.
        startedPlugins.add(c);
      }
    } catch (Throwable e) {
      RebelLogger.echo("JRebel: Failed to start a plugin "+c.getName());
      RebelLogger.errorEcho(e);
    }
  }

  /**
   * Starts plugins in three passes. First comes the class named by rebel.plugin, then each class
   * named under JavaRebel-Plugin in manifests visible to the context loader, both forced on. Last
   * come the given active class names without force. A class already started in an earlier pass is
   * not started again.
   */
  public static void startPlugins(ClassLoader contextLoader, Set activePlugins) {
    InstrumentationRegistry.enterResource();
    try {
      if (System.getProperty("rebel.plugin") != null) {
        String className = System.getProperty("rebel.plugin");
        try {
          Class c = contextLoader.loadClass(className);
          startPlugin(contextLoader, c, true);
        } catch (ClassNotFoundException e) {
          // not found, it's ok
        } catch (Throwable e) {
          RebelLogger.echo("JRebel: Failed to start a plugin "+className);
          RebelLogger.errorEcho(e);
        }
      }
      
      try {
        Enumeration e = contextLoader.getResources("META-INF/MANIFEST.MF");
        Set manifestURLs = new HashSet();
        while (e.hasMoreElements()) {
          manifestURLs.add(e.nextElement());
        }
        // A single try covers the whole loop, so the first manifest that fails to read or names an
        // unloadable class ends this pass, and the error is only logged.
        for (Iterator i = manifestURLs.iterator(); i.hasNext(); ) {
          URL url = (URL) i.next();
          InputStream in = new BufferedInputStream(url.openStream());
          try {
            Manifest mf = new Manifest(in);
            if (mf.getMainAttributes() != null) {
              if (mf.getMainAttributes().getValue("JavaRebel-Plugin") != null) {
                String className = mf.getMainAttributes().getValue("JavaRebel-Plugin");
                Class c = contextLoader.loadClass(className);
                // Plugins found through manifests are forced on, bypassing the default check;
                // an explicit rebel.<id> property still decides.
                startPlugin(contextLoader, c, true);
              }
            }
          } finally {
            try {
              in.close();
            } catch (Exception closeException) {
              RebelLogger.error(closeException);
            }
          }
        }
      } catch (Throwable e) {
        RebelLogger.error(e);
      }
    } finally {
      InstrumentationRegistry.exitResource();
    }
    // Each class name has its own try, so one failure does not stop the rest.
    for (Iterator i = activePlugins.iterator(); i.hasNext();) {
      try {
        String className = (String) i.next();
        Class c = contextLoader.loadClass(className);

        // Only classes defined by the context loader itself are started here; a plugin class
        // reached through a parent loader is skipped.
        if ( c.getClassLoader() == contextLoader) {
          startPlugin(contextLoader, c, false);
        }
      } catch (Throwable e) {
        RebelLogger.echo("JRebel: Failed to start plugins "+activePlugins);
        RebelLogger.errorEcho(e);
      }
    }
  }

}
