/*
 * Reads plugin metadata from an agent jar. Each plugin jar under plugins/ is loaded through a
 * ZipClassLoader, the class named in its manifest attribute is instantiated, and that object's
 * getters fill a PluginInfoImpl. readAllInfos streams the outer jar once, collecting the infos and
 * plugins/plugin.properties. postProcess then applies the per-id flags from those properties:
 * default enablement, core marking, category and removal. isJRebelPlugin runs the same readInfo
 * path on a standalone file as a validity test, and a bad plugin surfaces as
 * IllegalArgumentException, which the scanning callers swallow.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginCategory;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfoImpl;
import com.talnolio.javarebel.idea.plugin.settings.plugin.ZipClassLoader;
import com.talnolio.jrebel.conf.bus.Item;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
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

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

public class PluginUtil {

  public static Properties readPluginProperties(File rebelJar) {
    if (rebelJar == null) {
      throw new IllegalArgumentException("jrebel.jar must be provided");
    }

    // A null result means the entry is absent, and the caller then gets empty Properties instead
    // of null.
    byte[] pluginPropertiesBytes = ZipUtil.unpackEntry(rebelJar, "plugins/plugin.properties");
    if (pluginPropertiesBytes == null) {
      return new Properties();
    }

    Properties result = null;
    InputStream inStream = null;
    try {
      inStream = new ByteArrayInputStream(pluginPropertiesBytes);
      result = loadProperties(inStream);
    }
    finally {
      IOUtils.closeQuietly(inStream);
    }
    // Still null if loadProperties could not read the bytes.
    return result;
  }

  // ==========================================================================
  // read all infos
  // ==========================================================================
  
  public static Collection<PluginInfo> readAllInfos(File rebelJar) {
    if (rebelJar == null) {
      throw new IllegalArgumentException("jrebel.jar must be provided");
    }

    final Collection<PluginInfo> result = new ArrayList<PluginInfo>();

    // A one-element array lets the anonymous callback hand the properties back, because captured
    // locals must be final.
    final Properties[] props = new Properties[1];
    ZipUtil.iterate(rebelJar, new ZipEntryCallback() {
      @Override
      public void process(InputStream in, ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (name.startsWith("plugins/")) {
          if ("plugins/plugin.properties".equals(name)) {
            // Where this entry sits in the zip does not matter, because the properties are applied
            // only after the whole iteration, in postProcess.
            props[0] = loadProperties(in);
          } else if (name.endsWith(".jar")) {
            // For example, "plugins/foo.jar" becomes "foo.jar"; a jar in a deeper folder keeps its
            // subpath, as in "sub/foo.jar".
            String jarName = name.substring("plugins/".length());
            // Any failure, including class-loading errors, drops only this plugin, and a null info
            // is skipped as well.
            try {
              PluginInfo info = readInfo(in, jarName);
              if (info != null) {
                result.add(info);
              }
            } catch (Throwable e) {
            }
          }
        }
      }
    });

    postProcess(result, props[0]);

    return result;
  }

  // ==========================================================================
  // 1 info
  // ==========================================================================
  
  public static boolean isJRebelPlugin(File file) throws Exception {
    // Missing, non-regular or unreadable files are rejected without being opened.
    if (file == null || !file.isFile() || !file.canRead()) {
      return false;
    }

    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      // The returned info is discarded; only whether readInfo throws decides the result, so a null
      // return still counts as a plugin.
      readInfo(in, file.getName());
    } catch (IllegalArgumentException e) {
      return false;
    }
    catch (Throwable t) {
      return false;
    }
    finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {}
        }
     }
    return true;
  }

  public static PluginInfo readInfo(InputStream in, String jarName) {
    // Classes are defined from the nested jar's bytes, with this class's loader as the parent.
    ZipClassLoader cl = new ZipClassLoader(in, PluginUtil.class.getClassLoader());

    InputStream manifest = cl.findResourceAsStream("META-INF/MANIFEST.MF");
    if (manifest == null) {
      throw new IllegalArgumentException("Could not find manifest");
    }
    String pluginClassName = getPluginClassNameFromManifest(manifest);

    Class<Plugin> klass;
    try {
      klass = cl.findClass(pluginClassName);
    } catch (UnsupportedClassVersionError e) {
      // Only this version message yields null, so scanning callers skip the plugin quietly; any
      // other version error still throws.
      if (e.getMessage().contains("Unsupported major.minor version 51.0")) {
       return null; 
      }
     
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    }
    // Checked before instantiation, so a class that does not implement Plugin is rejected without
    // its constructor running.
    if (!Plugin.class.isAssignableFrom(klass)) {
      throw new IllegalArgumentException("Plugin class '" + pluginClassName + "' does not implement " + Plugin.class);
    }

    Object instance;
    try {
      // Needs an accessible no-argument constructor.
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

  // ==========================================================================
  // helpers
  // ==========================================================================
  private static final String MANIFEST_ATTRIBUTE_PLUGIN = "JavaRebel-Plugin";

  private static String getPluginClassNameFromManifest(InputStream in) {
    Manifest mf = readManifest(in);

    Attributes attrs = mf.getMainAttributes();
    if (attrs == null) {
      throw new IllegalArgumentException("Main attributes not found in manifest");
    }

    String implementationTitle = attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
    // A manifest titled "JRebel" is rejected as the agent itself rather than a plugin.
    if ("JRebel".equals(implementationTitle)) {
      throw new IllegalArgumentException("JRebel agent provided instead of plugin");
    }

    String pluginClassName = attrs.getValue(MANIFEST_ATTRIBUTE_PLUGIN);

    if (pluginClassName == null) {
      throw new IllegalArgumentException("Attribute '" + MANIFEST_ATTRIBUTE_PLUGIN + "' not found in manifest");
    }

    return pluginClassName;
  }

  /**
   * Closes the stream in every case, so callers must not reuse it.
   */
  private static Manifest readManifest(InputStream in) {
    try {
      return new Manifest(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not read manifest from", e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Only the id is required: a null id or a missing getId method rejects the plugin, while any
   * other getter that is abstract in the loaded class just leaves its field unset.
   */
  private static void readInfo(Plugin plugin, PluginInfoImpl info) {
    try {
      String id = plugin.getId();
      if (id == null) {
        throw new IllegalArgumentException("Plugin have no ID");
      }
      info.setId(id);
    } catch (AbstractMethodError e) {
      throw new IllegalArgumentException("Plugin class does not have a getId() method");
    }

    try {
      info.setName(plugin.getName());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setDescription(plugin.getDescription());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setAuthor(plugin.getAuthor());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setWebsite(plugin.getWebsite());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setSupportedVersions(plugin.getSupportedVersions());
    } catch (AbstractMethodError e) {
    }

    try {
      info.setTestedVersions(plugin.getTestedVersions());
    } catch (AbstractMethodError e) {
    }
  }

  // ==========================================================================

  private static void postProcess(Collection<PluginInfo> infos, Properties props) {
    // Without parsed plugin.properties, every info keeps its defaults.
    if (props == null) {
      return;
    }

    try {
      Iterator<PluginInfo> it = infos.iterator();
      while (it.hasNext()) {
        PluginInfoImpl info = (PluginInfoImpl) it.next();
        String value = props.getProperty(info.getId());
        if (value == null) {
          continue;
        }

        // The value is a space-separated token list; for example "true core server" sets
        // enabled-by-default, marks the plugin as core and then tries "server" as its category.
        String[] tokens = value.split(" ");
        Set<String> values = new HashSet<String>(Arrays.asList(tokens));

        // These tokens are dropped so they can never be taken as a category.
        values.remove("lr-disable");
        values.remove("lr-disabled");

        if (values.remove("true")) {
          info.setEnabledByDefault(true);
        }
        if (values.remove("false")) {
          info.setEnabledByDefault(false);
        }
        if (values.remove("core")) {
          info.setCorePlugin(true);
        }

        // Only one leftover token is tried as the category, and when several remain the HashSet's
        // iteration order decides which one.
        if (values.size() > 0) {
          String s = values.iterator().next();
          Item category = parseCategory(s);
          if (category != null) {
            info.setCategory(category);
          } else {
            System.out.println("WARNING: got unknown category for " + info.getJarName() + " plugin. Category=" + s);
          }
        }

        // Plugins with the lr-only token are removed from the returned collection through the
        // iterator.
        if (values.remove("lr-only")) {
          it.remove();
        }
      }
    }
    catch (Throwable e) {
      //ignore
    }
  }

  // ==========================================================================

  private static Item parseCategory(String str) {
    // Linear, case-sensitive match on the category id; returns null when none matches.
    Item[] categories = PluginCategory.ALL;
    for (int i = 0, len = categories.length; i < len; i++) {
      Item item = categories[i];
      if (item.getId().equals(str)) {
        return item;
      }
    }
    return null;
  }

  // ==========================================================================
  // properties
  // ==========================================================================

  private static Properties loadProperties(InputStream is) {
    // Returns null instead of throwing when reading or parsing fails, and leaves the stream open
    // for the caller.
    Properties result = null;
    try {
      Properties props = new Properties();
      props.load(is);
      result = props;
    } catch (Throwable e) {
    }
    return result;
  }
}
