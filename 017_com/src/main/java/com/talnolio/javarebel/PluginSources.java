/*
 * Combines plugin class sources with a given resource source. A default source is built once, at
 * class initialisation, from a file source for each existing directory listed in
 * rebel.plugin_classes. wrapWithPlugins combines, in this order, that default source, a source
 * built from the rebel.xml found in the given source, and the given source itself. Nothing is
 * added unless RebelEnvironment reports a rebel configuration, and failures are logged and treated
 * as absent.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class PluginSources {

  private static final RebelLog log = RebelLog.getInstance("Core");


  // -- plugins --

  private static final ResourceSource defaultSource = createPluginSource();


  // -- implementation--

  static ResourceSource wrapWithPlugins(ResourceSource source, String context) {
    // When neither a default source nor a rebel.xml source exists, the source is also returned
    // unchanged rather than as a one-element composite.
    if (!RebelEnvironment.isRebelConfiguration()) {
      return source;
    }
    List sources = new ArrayList();
    ResourceSource s = getDefaultSource();
    if (s != null) {
      sources.add(s);
    }
    s = loadRebelXmlSource(source, context);
    if (s != null) {
      sources.add(s);
    }
    if (sources.isEmpty()) {
      return source;
    } else {
      sources.add(source);
      return CompositeResourceSource.combine((ResourceSource[]) sources
          .toArray(new ResourceSource[sources.size()]));
    }
  }

  private static ResourceSource loadRebelXmlSource(ResourceSource source, String context) {
    try {
      // rebel.xml is looked up only as a local resource of source and parsed with context. A
      // missing file, a null configuration or any Throwable gives null.
      Resource data = source.getLocalResource("rebel.xml");
      if (data == null) {
        return null;
      }

      RebelConfiguration rc = RebelConfiguration.fromBytes(data.getBytes(), context);
      if (rc == null) {
        return null;
      }

      return RebelXmlSourceFactory.fromData(rc.getData()).getSource();
    } catch (Throwable t) {
      log.errorEcho(null, t);
      return null;
    }
  }

  private static ResourceSource getDefaultSource() {
    return defaultSource;
  }

  private static ResourceSource createPluginSource() {
    // Evaluated once, at class initialisation, so later changes to rebel.plugin_classes or to the
    // configuration are not seen.
    if (!RebelEnvironment.isRebelConfiguration()) {
      return null;
    }

    File[] jars = getPluginFiles();
    if (jars == null) {
      return null;
    }
    List providers = new ArrayList();
    for (int i = 0; i < jars.length; i++) {
      File file = jars[i];
      log.infoEcho("Plugin classes are loaded from '" + file + "'.");
      providers.add(SourceCache.getFileSource(file));
    }
    return CompositeResourceSource.combine(providers);
  }

  private static File[] getPluginFiles() {
    try {
      String value = PropertyReader.getProperty("rebel.plugin_classes");
      // "false" in any case and an absent property both mean that there are no plugin classes.
      if ("false".equalsIgnoreCase(value)) {
        return null;
      }
      if (value == null) {
        return null;
      }
      // Each listed path must be an existing directory. Missing paths and plain files are logged
      // and dropped, and if none remain the result is null rather than an empty array.
      String[] pluginFilesUrls = StringUtils.split(value, LineSeparators.LIST_SEPARATOR);
      List files = new ArrayList();
      for (int i = 0; i < pluginFilesUrls.length; i++) {
        String relativeUrl = pluginFilesUrls[i];
        File file = new File(relativeUrl);
        if (!file.exists()) {
          log.infoEcho("File not found: " + file);
        } else if (!file.isDirectory()) {
          log.infoEcho("Not a directory: " + file);
        } else {
          files.add(file);
        }
      }
      if (files.isEmpty()) {
        return null;
      }
      return (File[]) files.toArray(new File[files.size()]);
    } catch (Throwable t) {
      log.error(null, t);
      return null;
    }
  }

}
