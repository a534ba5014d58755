/*
 * Attaches the class path sources named in a class loader's configurations to that loader's
 * caching settings. attach loads the configurations and their native root URLs. attachSources
 * wraps each configuration's class path source with a label and registers each configuration with
 * the remoting registry. It then merges the sources into one parent and applies the lowest
 * fallback mode it found. The settings are read from the context, changed, then written back, so
 * the context must supply settings before attach is called.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

public class ClassLoaderAttacher {

  private static final Logger2 log = Logger2.getLogger("Core");

  public static void attach(RebelLoaderContext context) {
    ResourceConfig[] configs = RebelXmlLoader.loadAllConfigs(context
        .getHost(), context);
    // A null result is only traced here; the hasConfigs check below is what decides whether to
    // stop.
    if (configs == null) {
      if (log.isTraceEnabled()) {
        log.trace("No rebel.xml found by Class Loader '" + context + "'.");
      }
    }
    if (!RebelXmlLoader.hasConfigs(configs)) {
      return;
    }
    String[] nativeRoots = RebelXmlLoader.collectNativeRootUrls(configs);
    attachSources(configs, nativeRoots, context);
  }

  private static void attachSources(ResourceConfig[] configs, String[] nativeRoots, RebelLoaderContext context) {
    List sources = new ArrayList();
    // Start above every mode so that the lowest configured one is kept
    int fallbackMode = Integer.MAX_VALUE;
    for (int i = 0; i < configs.length; i++) {
      ResourceConfig resourceConfig = configs[i];
      ParsedConfig config = resourceConfig.getConfig();
      if (config != null) {
        RebelXmlResources conf = config.getRebelConfig();
        if (conf != null) {
          // The native root URL becomes the label on every resource this configuration's source
          // returns from getLocalResources, so callers can tell which root a resource came from.
          String nativeRootUrl = RebelXmlLoader.getNativeRootUrl(resourceConfig);
          SourceConfiguration sourceConfiguration = SourceConfiguration.forConfig(conf);
          
          ArchiveResourceSource sourcesNative = sourceConfiguration.getClassPathSource();
          if (sourcesNative != null) {
            // Only configurations that contribute a class path source take part in the fallback
            // choice, so one without a class path never lowers the mode.
            fallbackMode = Math.min(fallbackMode, sourceConfiguration.getFallbackMode());
            sources.add(LabeledResourceSource.withLabel(sourcesNative, nativeRootUrl));
          }
          // Runs for every configuration that has resources, whether or not it supplied a class
          // path source.
          RemotingRegistry.getInstance().addClassLoaderToApp(context.getClassLoader(), conf);
        }
      }
    }
    // With no class path source at all, the context's settings are left exactly as they were.
    if (sources.isEmpty()) {
      return;
    }
    // A single source is returned as is; two or more are searched in configuration order.
    ArchiveResourceSource classPathSources = MultiUrlResourceSource.combine(sources);
    CachingResourceSourceBuilder settings = context.getSettings();
    settings.setParent(classPathSources);
    switch (fallbackMode) {
      case RebelXmlResources.FALLBACK_ALL:
        log.trace(
          "Class Loader '{}' fallback mode is set to 'all'.", 
          context);
        // use default settings
        break;
      case RebelXmlResources.FALLBACK_NONE:
        log.trace(
          "Class Loader '{}' fallback mode is set to 'none'.", 
          context);
        settings.setNativeOnly(true);
        break;
      default:
        log.trace(
          "Class Loader '{}' fallback mode is set to 'default'.", 
          context);
        // Any mode other than 'all' or 'none' ends here: the native root URLs collected in attach
        // become excluded prefixes, while native-only stays off.
        settings.setExcludedPrefixes(nativeRoots);
        break;
    }
    // Written back so the context holds the new parent and fallback changes.
    context.setSettings(settings);
    log.info("Class Loader '{}' attached to the source '{}'.",
        context, classPathSources);
  }
}
