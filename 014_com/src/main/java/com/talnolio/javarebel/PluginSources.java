/*
 * Builds one resource source over the plugin class directories listed in rebel.plugin_classes,
 * once, when the class loads. combineSources puts that source, and the classpath from the wrapped
 * source's rebel.xml, in front of the wrapped source. Without a rebel configuration the wrapped
 * source is returned unchanged.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class PluginSources {

  private static final CoreLogger LOG = CoreLogger.getInstance("Core");
  /**
   * Computed once during class initialization, so later changes to the property are not seen.
   */
  private static final ResourceSource PLUGIN_SOURCE = loadPluginSources();

  /**
   * Puts the plugin source and the source configured by the wrapped source's
   * rebel.xml, if any, in front of the wrapped source.
   **/
  static ResourceSource combineSources(ResourceSource wrapped, String name) {

    if (!RebelConfig.isRebelConfiguration()) return wrapped;

    List<ResourceSource> sources = new ArrayList<ResourceSource>();

    // The order of adds is plugin source, then rebel.xml source, then the wrapped source.
    ResourceSource pluginSource = getPluginSource();
    if (pluginSource != null) sources.add(pluginSource);

    ResourceSource rebelSource = findRebelXmlSource(wrapped, name);
    if (rebelSource != null) sources.add(rebelSource);

    // If neither extra source exists, the wrapped source is returned without a chain.
    if (sources.isEmpty()) {
      return wrapped;
    } else {
      sources.add(wrapped);
      return ResourceSourceChain.combine(sources.toArray(new ResourceSource[sources.size()]));
    }
  }

  private static ResourceSource findRebelXmlSource(ResourceSource parent, String name) {
    try {
      // rebel.xml is looked up only among the wrapped source's own entries.
      Resource rebelXml = parent.getLocalResource("rebel.xml");
      if (rebelXml == null) return null;

      RebelConfig3 config = RebelConfig3.fromBytesWithSource(rebelXml.getBytes(), name);
      if (config == null) return null;

      return ResourceConfiguration.forConfiguration(config.getConfigData()).getClassPathSource();
    } catch (Throwable e) {
      LOG.errorEcho(null, e);
      return null;
    }
  }

  private static ResourceSource getPluginSource() {
    return PLUGIN_SOURCE;
  }

  private static ResourceSource loadPluginSources() {
    if (!RebelConfig.isRebelConfiguration()) return null;

    File[] pluginDirs = getPluginDirectories();
    if (pluginDirs == null) return null;
    Collection<ResourceSource> sources = new ArrayList<ResourceSource>();
    for (int i = 0; i < pluginDirs.length; i++) {
      File dir = pluginDirs[i];
      LOG.infoEcho("Plugin classes are loaded from '" + dir + "'.");
      // One cached source per directory, kept in the order the property lists them.
      sources.add(SourceCache.forDir(dir));
    }
    return ResourceSourceChain.combine(sources);
  }

  private static File[] getPluginDirectories() {
    try {
      String pluginClassesString = ConfigProperties.getString("rebel.plugin_classes");
      // "false" in any letter case disables plugin directories, the same as leaving the property
      // unset.
      if ("false".equalsIgnoreCase(pluginClassesString)) {
        return null;
      }
      if (pluginClassesString == null) {
        return null;
      }
      // Split on Newlines.LIST_SEPARATOR. For example, with two names where one is missing, "File
      // not found" is logged and only the other directory is kept.
      String[] pluginDirNames = StringUtils.split(pluginClassesString, Newlines.LIST_SEPARATOR);
      List<File> result = new ArrayList<File>();
      for (int i = 0; i < pluginDirNames.length; i++) {
        String dirName = pluginDirNames[i];
        File file = new File(dirName);
        if (!file.exists()) {
          LOG.infoEcho("File not found: " + file);
        } else if (!file.isDirectory()) {
          LOG.infoEcho("Not a directory: " + file);
        } else {
          result.add(file);
        }
      }
      // Returns null instead of an empty array, so loadPluginSources gives no plugin source.
      if (result.isEmpty()) return null;
      return result.toArray(new File[result.size()]);
    } catch (Throwable e) {
      LOG.error(null, e);
      return null;
    }
  }

}
