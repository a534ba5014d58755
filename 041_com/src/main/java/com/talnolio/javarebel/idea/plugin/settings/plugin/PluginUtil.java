/*
 * Discovers plugins and extracts their metadata. loadPluginsInformation walks the entries of a
 * jar, and each nested .jar under plugins/ is loaded into an in-memory ZipClassLoader. The jar's
 * manifest names the plugin class, which is instantiated so that its getters can fill a
 * PluginInfoImpl. After the walk, flags from plugins/plugin.properties are merged in by plugin id.
 * Every validation failure in readInfo surfaces as IllegalArgumentException, which isJRebelPlugin
 * treats as "not a plugin" and the jar scan logs and skips.
 */
package com.talnolio.javarebel.idea.plugin.settings.plugin;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.jrebel.conf.bus.Item;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.lang.StringUtils;
import org.zeroturnaround.javarebel.Plugin;

public class PluginUtil {

  /**
   * Main manifest attribute whose value is the fully qualified plugin class name.
   */
  private static final String MANIFEST_ATTRIBUTE_PLUGIN = "JavaRebel-Plugin";

  // -----------------------------------------------------------------------------------------------

  @SuppressWarnings("unchecked")
  public static Collection<PluginInfo> loadPluginsInformation(File rebelJar) {
    if (rebelJar == null) {
      throw new IllegalArgumentException("jrebel.jar must be provided");
    }

    RebelLog.info("Scanning '" + rebelJar + "' for plugins...");

    final Collection<PluginInfo> result = new ArrayList<PluginInfo>();
    // A one-element array lets the anonymous callback store the loaded properties. Entry order
    // does not matter, because merging waits until the walk ends.
    final Properties[] props = new Properties[1];

    ZipUtil.iterate(rebelJar, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry entry) throws IOException {

        String name = entry.getName();
        if (!name.startsWith("plugins/")) {
          return;  // is NOT a plugin
        }
        if ("plugins/plugin.properties".equals(name)) {
          props[0] = loadProperties(in);
        } else if (name.endsWith(".jar")) {
          // Strips the prefix, so "plugins/foo.jar" gives "foo.jar" and "plugins/x/y.jar" gives
          // "x/y.jar".
          String jarName = name.substring("plugins/".length());
          try {
            PluginInfo info = readInfo(in, jarName);
            // Plugins without a name are dropped, and any error only skips this jar while the scan
            // continues.
            if (info.getName() != null) {
              result.add(info);
            }
          } catch (Throwable t) {
            // Some error occurred - don't process the plugin anymore
            RebelLog.error("Could not get plugin info from '" + jarName + "'", t);
          }
        }
      }
    });

    // Merge properties into plugin info
    postProcess(result, props[0]);

    RebelLog.info(result.size() + " plugins found");

    return result;
  }

  public static boolean isJRebelPlugin(File file) throws Exception {
    if (file == null || !file.isFile() || !file.canRead()) {
      return false;
    }
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      PluginInfo info = readInfo(in, file.getName());
      RebelLog.debug("File '" + file + "' is a valid JRebel plugin: " + info);
    } catch (IllegalArgumentException e) {
      // readInfo signals an invalid plugin with IllegalArgumentException, so this case is logged
      // at debug level only.
      RebelLog.debug("File '" + file + "' is not a JRebel plugin: " + e.getMessage());
      return false;
    } catch (Throwable t) {
      RebelLog.error("Could not process file '" + file + "'", t);
      return false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {
        }
      }
    }
    return true;
  }

  public static PluginInfo readInfo(InputStream in, String jarName) {
    // The whole stream is buffered into memory. The parent is Plugin's own loader, so the Plugin
    // type seen by the jar is the same Class checked below.
    ZipClassLoader cl = new ZipClassLoader(in, Plugin.class.getClassLoader());

    InputStream manifest = cl.findResourceAsStream("META-INF/MANIFEST.MF");
    if (manifest == null) {
      throw new IllegalArgumentException("Could not find manifest");
    }

    String pluginClassName = getPluginClassNameFromManifest(manifest);

    Class<Plugin> klass;
    try {
      // Any load failure, including linkage errors, is rethrown as IllegalArgumentException with
      // the cause kept.
      klass = cl.findClass(pluginClassName);
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    }

    if (!Plugin.class.isAssignableFrom(klass)) {
      throw new IllegalArgumentException("Plugin class '" + pluginClassName + "' does not implement " + Plugin.class);
    }

    Object instance;
    try {
      // This needs an accessible no-argument constructor and runs the class's own initialization
      // code.
      instance = klass.newInstance();
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not create instance of plugin class '" + pluginClassName + "'", e);
    }

    Plugin plugin = (Plugin) instance;

    PluginInfoImpl info = new PluginInfoImpl();
    info.setJarName(jarName);
    info.setClassName(pluginClassName);
    readInfo(plugin, info);
    return info;
  }

  // - Private -------------------------------------------------------------------------------------

  private static String getPluginClassNameFromManifest(InputStream in) {
    Manifest mf = readManifest(in);
    Attributes attrs = mf.getMainAttributes();
    if (attrs == null) {
      throw new IllegalArgumentException("Main attributes not found in manifest");
    }
    // A jar whose Implementation-Title is "JRebel" is the agent itself and is refused before the
    // plugin attribute is read.
    String implementationTitle = attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
    if ("JRebel".equals(implementationTitle)) {
      // If a real JRebel agent is provided then fail
      throw new IllegalArgumentException("JRebel agent provided instead of plugin");
    }
    String pluginClassName = attrs.getValue(MANIFEST_ATTRIBUTE_PLUGIN);
    if (pluginClassName == null) {
      throw new IllegalArgumentException("Attribute '" + MANIFEST_ATTRIBUTE_PLUGIN + "' not found in manifest");
    }
    return pluginClassName;
  }

  private static Manifest readManifest(InputStream in) {
    try {
      // The stream is closed in finally in every case, so callers cannot reuse it.
      return new Manifest(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not read manifest from", e);
    } finally {
      try {
        in.close();
      } catch (IOException ignore) {
      }
    }
  }

  private static void readInfo(Plugin plugin, PluginInfoImpl info) {

    try {
      // The id is mandatory: a null id or a missing method fails the whole read.
      String id = plugin.getId();
      if (id == null) {
        throw new IllegalArgumentException("Plugin has no ID");
      }
      info.setId(id);
    } catch (AbstractMethodError e) {
      throw new IllegalArgumentException("Plugin class does not have a getId() method");
    }

    // The remaining getters are optional. An AbstractMethodError, raised when the loaded class
    // lacks one of them, leaves that field unset.
    try {
      info.setName(plugin.getName());
    } catch (AbstractMethodError ignore) {
    }
    try {
      info.setDescription(plugin.getDescription());
    } catch (AbstractMethodError ignore) {
    }
    try {
      info.setAuthor(plugin.getAuthor());
    } catch (AbstractMethodError ignore) {
    }
    try {
      info.setWebsite(plugin.getWebsite());
    } catch (AbstractMethodError ignore) {
    }

  }

  private static void postProcess(Collection<PluginInfo> infos, Properties props) {
    // Null also comes from a failed load in loadProperties, and the plugins then keep their own
    // values.
    if (props == null) {
      RebelLog.warning("No plugin.properties found");
      return;
    }
    RebelLog.debug("Reading plugin.properties");
    // A failure stops processing of the remaining plugins, and those already handled keep their
    // changes.
    try {
      for (Iterator<PluginInfo> it = infos.iterator(); it.hasNext();) {
        // Entries are built by readInfo as PluginInfoImpl, which has the setters used here.
        PluginInfoImpl info = (PluginInfoImpl) it.next();
        String value = props.getProperty(info.getId());
        if (value != null) {
          // The value is a space-separated token list. For example, "false core framework" sets
          // enabled-by-default to false, marks the plugin as core and leaves "framework" for the
          // category.
          String[] tokens = StringUtils.split(value, ' ');
          Set<String> values = new HashSet<String>(Arrays.asList(tokens));
          // If both "true" and "false" appear, false wins because it is applied second.
          if (values.remove("true")) {
            info.setEnabledByDefault(true);
          }
          if (values.remove("false")) {
            info.setEnabledByDefault(false);
          }
          if (values.remove("core")) {
            info.setCorePlugin(true);
          }

          if (values.size() > 0) {
            // One remaining token is taken, and if it is "lr-disabled" another is taken instead. A
            // token matching no category leaves the category unchanged.
            String s = values.iterator().next();
            if (s.equals("lr-disabled")) {
              values.remove("lr-disabled");
              s = values.isEmpty() ? null : values.iterator().next();
            }
            Item category = parseCategory(s);
            if (category != null) {
              info.setCategory(category);
            }
          }
          // Plugins flagged "lr-only" are removed from the result entirely.
          if (values.remove("lr-only")) {
            it.remove();
          }
        }
      }
    } catch (Throwable t) {
      RebelLog.error("Could not post process plugin info", t);
    }
  }

  /**
   * Returns the first category in PluginCategory.ALL whose id equals str, or null when none
   * matches.
   */
  private static Item parseCategory(String str) {
    for (Item item : PluginCategory.ALL) {
      if (item.getId().equals(str)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Any failure is logged and yields null rather than partly loaded properties.
   */
  private static Properties loadProperties(InputStream is) {
    Properties result = null;
    try {
      Properties props = new Properties();
      props.load(is);
      result = props;
    } catch (Throwable t) {
      RebelLog.error("Could not load properties", t);
    }
    return result;
  }

}
