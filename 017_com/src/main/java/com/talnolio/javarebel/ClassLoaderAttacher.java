/*
 * Reads the class loader's local rebel.xml entries and, when they declare native roots, merges the
 * class path source of each entry that has a parsed config into one override source. That merged
 * source is set on the loader's settings. Each entry's ConfigurationSources comes from a shared
 * cache, so repeated attachments for the same config reuse the same monitors. The lowest fallback
 * mode among contributing entries decides whether the loader falls back fully, serves class
 * resources only, or excludes the native roots.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.support.URLResource;

/**
 * Assigns dynamic source for the {@link ClassLoader} based on the <i>rebel.xml</i>.
 * 
 */
public class ClassLoaderAttacher {

  /**
   * Loads the <i>rebel.xml</i>s for the {@link ClassLoader} and attaches
   * the dynamic resource source provided.
   * 
   * @param claz ClassLoader to lookup and configure for
   */
  public static void attach(ClassLoaderHook claz) {
    ClassLoaderEntry[] entries = RebelXmlLoader.loadLocalRebelXml(claz.getRuntimeState(), claz);
    // A missing rebel.xml is only traced here; whether anything is attached is decided by the
    // native-roots check that follows.
    if (entries == null) {
      if (LoggerFactory.getInstance().isTraceEnabled()) {
        LoggerFactory.getInstance().trace("No rebel.xml found by Class Loader '" + claz + "'.");
      }
    }

    if (RebelXmlLoader.hasNativeRoots(entries)) {
      String[] roots = RebelXmlLoader.nativeRootUrls(entries);
      attachSources(entries, roots, claz);
    }
  }

  private static void attachSources(ClassLoaderEntry[] entries, String[] roots, ClassLoaderHook claz) {
    List sources = new ArrayList();
    // Starts at Integer.MAX_VALUE so the first contributing entry's mode always wins the min; it
    // stays there only when no source is added, and that case returns before the switch.
    int fallbackMode = Integer.MAX_VALUE;

    for (int i = 0; i < entries.length; i++) {
      ClassLoaderEntry entry = entries[i];
      ConfigFile confFile = entry.getConfigFile();
      if (confFile == null) {
        continue;
      }

      ResourceConfig rc = confFile.getConfig();
      if (rc == null) {
        continue;
      }

      // Entries loaded from a URLResource get their directory monitors refreshed before their
      // class path source is read.
      boolean isRepository = entry.getResource() instanceof URLResource;

      ConfigurationSources sources_ = ConfigurationSources.forConfig(rc);
      if (isRepository) {
        sources_.refresh();
      }

      OverrideSource source = sources_.getClassPathSource();

      if (source != null) {
        // Keeps the lowest mode seen: entries with modes 2 and 1 yield 1, so the default branch
        // runs and native roots are excluded; only when every contributing entry has mode 2 is the
        // loader limited to class resources.
        fallbackMode = Math.min(fallbackMode, sources_.getFallbackMode());
        sources.add(source);
      }
    }

    if (sources.isEmpty()) {
      return;
    }

    OverrideSource sourceSet = OverrideSourceFactory.fromCollection(sources);
    RuntimeSourceBuilder b = claz.getSettings();
    b.setRebelSource(sourceSet);

    switch (fallbackMode) {
    case 0:
      if (LoggerFactory.getInstance().isTraceEnabled()) {
        LoggerFactory.getInstance().trace("Class Loader '" + claz + "' fallback mode is set to 'all'.");
      }
      break;
    case 2:
      if (LoggerFactory.getInstance().isTraceEnabled()) {
        LoggerFactory.getInstance().trace("Class Loader '" + claz + "' fallback mode is set to 'none'.");
      }
      b.setClassResourcesOnly(true);
      break;
    default:
      if (LoggerFactory.getInstance().isTraceEnabled()) {
        LoggerFactory.getInstance().trace("Class Loader '" + claz + "' fallback mode is set to 'default'.");
      }
      // Mode 1, or any value other than 0 and 2, excludes the native roots computed in attach.
      b.setExcludedRoots(roots);
    }

    // The builder taken from getSettings is handed back only after both the rebel source and the
    // mode-specific setting are applied.
    claz.setSettings(b);

    if (LoggerFactory.getInstance().isEnabled()) {
      String txt = "Class Loader '" + claz + "' attached to the source '" + sourceSet + "'.";
      LoggerFactory.getInstance().log(txt);
    }
  }
}
