/*
 * Holds one profile of JRebel settings that is read from and written to a properties file: typed
 * options, custom plugin jars, plugin enable overrides and any leftover keys kept as free-form
 * custom properties. getProfile loads a profile lazily, once, and reinit reloads it. Every change
 * to an option or custom property calls scheduleSave, which hands a trigger to a TriggerBuffer
 * that ends in save(). While loadFromFile runs, the loading flag turns scheduleSave into a no-op.
 * Otherwise the listeners fired by the load itself would queue a rewrite of the file.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.javarebel.idea.plugin.settings.options.ComputedOption;
import com.talnolio.javarebel.idea.plugin.settings.options.IOption;
import com.talnolio.javarebel.idea.plugin.settings.options.IPropertyChangedListener;
import com.talnolio.javarebel.idea.plugin.settings.options.IValueChangedListener;
import com.talnolio.javarebel.idea.plugin.settings.options.InvertedBooleanOption;
import com.talnolio.javarebel.idea.plugin.settings.options.Option;
import com.talnolio.javarebel.idea.plugin.settings.options.Property;
import com.talnolio.javarebel.idea.plugin.settings.plugin.CustomPlugin;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JRebelConfiguration {

  /**
   * Stamped into every saved file and listed in HIDDEN_PROPERTIES, so it is never reloaded as a
   * custom property.
   */
  private static final String REBEL_PROPERTIES_VERSION = "rebel.properties.version";
  private static final Set<String> HIDDEN_PROPERTIES = new HashSet<String>();

  private static final String DEFAULT_PROFILE_KEY = "jrebel";
  /**
   * Registry of profiles by name. The static block fills it with the default profile only.
   */
  private static final Map<String, JRebelConfiguration> profiles = new HashMap<String, JRebelConfiguration>();

  /**
   * Controls logging by JRebel itself.
   */
  private final Option<String> rebelLog = Option.stringWithDefault("rebel.log",     "false");

  private final Option<Integer> avgRedeployTime = Option.intWithDefault("rebel.stats.time", 146);

  private final Option<Boolean> statisticsEnabled = Option.boolWithDefault("rebel.stats", true);
  private final Option<Boolean> disableUpdate = Option.boolWithDefault("rebel.disable_update", false);
  /**
   * Read-write view of disableUpdate with the value inverted. It is not in the options list, so it
   * is stored only through rebel.disable_update.
   */
  private final IOption<Boolean> updateChecksEnabled = new InvertedBooleanOption(disableUpdate);
  private final Option<Boolean> usageReportingEnabled = Option.boolWithDefault("rebel.usage_reporting", true);

  /**
   * Each option listed here is saved, loaded and stripped from the loaded keys before the
   * leftovers become custom properties. An option left out of this list would be neither persisted
   * nor auto-saved.
   */
  private final List<Option<?>> options;

  private final List<CustomPlugin> customPlugins = new ArrayList<CustomPlugin>();
  /**
   * setPluginEnabled keeps an entry only when it differs from the descriptor's default.
   * loadFromFile stores whatever rebel.<id> value the file holds.
   */
  private final Map<String, Boolean> pluginEnablement = new HashMap<String, Boolean>();

  public List<Property> getCustomProperties() {
    return customProperties;
  }

  private final List<Property> customProperties = new ArrayList<Property>();

  private final String profileName;

  /**
   * Suppresses scheduled saves while the configuration file is being loaded.
   */
  private volatile boolean loading = false;
  private final Option<File> licenseFile;
  /**
   * Set after the first load by getProfile or reinit, so later getProfile calls skip reading the
   * file.
   */
  private boolean initialized = false;

  private class SaveQueue extends TriggerAction {
    public synchronized void onTrigger() {
      save();
    }
  }

  /**
   * scheduleSave passes triggers to this buffer, which runs SaveQueue.onTrigger and therefore
   * save(). instantSave halts it and then saves directly.
   */
  private final TriggerBuffer saveBuffer = new TriggerBuffer(new SaveQueue(), 500);

  /**
   * Derived from the rebel.log string option. Setting a LogLevel writes its propertyValue back
   * into rebelLog, whose listener then schedules a save.
   */
  private final IOption<LogLevel> logLevel = new ComputedOption<LogLevel, String>(rebelLog) {
    @Override
    public LogLevel apply(String value) {
      return LogLevel.fromPropertyValue(value);
    }

    @Override
    public String unapply(LogLevel value) {
      return value.propertyValue;
    }
  };

  private final Option<Boolean> performanceLogging = Option.boolWithDefault("rebel.log.perf", false);
  private final Option<Boolean> consoleLogging     = Option.boolWithDefault("rebel.log.stdout", true);
  private final Option<File> logFile = Option.fileWithDefaultForceSave("rebel.log.file", new File(Util.findJRebelPropertiesDir(), "jrebel.log"));

  public IOption<LogLevel> logLevel() {
    return logLevel;
  }

  public IOption<Boolean> performanceLogging() {
    return performanceLogging;
  }

  public IOption<Boolean> consoleLogging() {
    return consoleLogging;
  }

  public Option<File> licenseFile() {
    return licenseFile;
  }

  public IOption<Boolean> gatherStatisticsEnabled() {
    return statisticsEnabled;
  }

  public IOption<Boolean> updateChecksEnabled() {
    return updateChecksEnabled;
  }

  public IOption<Boolean> usageReportingEnabled() {
    return usageReportingEnabled;
  }


  public IOption<File> logFile() {
    return logFile;
  }

  public String getLogDir() {
    // File.getParent returns null when the path has no parent directory.
    return logFile.getValueOrDefault().getParent();
  }

  public static File getConfigurationDirectory() {
    return new File(System.getProperty("user.home"), ".jrebel");
  }

  public File getConfigurationFile() {
    // Named after the profile, e.g. the default profile maps to jrebel.properties under ~/.jrebel.
    return new File(getConfigurationDirectory(), profileName + ".properties");
  }

  public void instantSave() {
    // Stops the buffered save first so this synchronous write is not followed by a queued one.
    saveBuffer.halt();
    save();
  }

  protected void save() {
    Properties saveProps = new Properties();
    saveProps.setProperty(REBEL_PROPERTIES_VERSION, "2");

    for (Option<?> option : options) {
      option.saveIn(saveProps);
    }

    // Plugin paths are joined as absolute paths, e.g. /a/x.jar and /b/y.jar give
    // rebel.plugins=/a/x.jar,/b/y.jar. Only disabled plugins with a known id get rebel.<id>=false,
    // and loadFromFile reads that key back into enabled.
    if (customPlugins.size() > 0) {
      StringBuilder rebelPlugins = new StringBuilder();
      for (CustomPlugin plug : customPlugins) {
        if (rebelPlugins.length() > 0) {
          rebelPlugins.append(",");
        }
        rebelPlugins.append(plug.file.getAbsolutePath());

        if (! plug.enabled && plug.info != null && plug.info.getId() != null) {
          saveProps.setProperty("rebel." + plug.getInfo().getId(), "false");
        }
      }
      saveProps.setProperty("rebel.plugins", rebelPlugins.toString());
    }

    // Written after the custom plugin flags, so an enablement entry with the same id replaces the
    // value written above.
    for (Map.Entry<String, Boolean> pluginEnabled : pluginEnablement.entrySet()) {
      saveProps.setProperty("rebel." + pluginEnabled.getKey(), pluginEnabled.getValue().toString());
    }

    // Written last, so a custom property whose key matches an option name wins over that option in
    // the stored file.
    if (customProperties.size() > 0) {
      for (Property prop : customProperties) {
        saveProps.setProperty(prop.getKey(), prop.getValue());
      }
    }

    try {
      // I/O errors are only logged, so callers of save and instantSave never learn that a write
      // failed.
      File confDir = Util.findJRebelPropertiesDir();
      if(!confDir.exists()) {
        confDir.mkdirs();
      }
      try (FileOutputStream out = new FileOutputStream(Util.findJRebelProperties())) {
        saveProps.store(out, "Saved by JRebel for IntelliJ IDEA");
      }
    } catch (FileNotFoundException e) {
      RebelLog.log(e);
    } catch (IOException e) {
      RebelLog.log(e);
    }
  }

  static {
    // The default profile is built at class initialisation. The constructor reads no file; loading
    // waits for getProfile.
    profiles.put(DEFAULT_PROFILE_KEY, new JRebelConfiguration(DEFAULT_PROFILE_KEY));
    HIDDEN_PROPERTIES.add(REBEL_PROPERTIES_VERSION);
  }

  public JRebelConfiguration(String profileName) {
    this.licenseFile = Option.fileWithDefault("rebel.license", new File(""));
    this.profileName = profileName;
    options = Arrays.asList(new Option<?>[] {
        licenseFile,
        avgRedeployTime,
        statisticsEnabled,
        disableUpdate,
        usageReportingEnabled,
        logFile,
        rebelLog,
        performanceLogging,
        consoleLogging,
    });
    // Every listed option schedules a save on change, which is what makes edits persist without an
    // explicit call.
    for (Option<?> option : options) {
      option.addValueChangedListener(new IValueChangedListener<Object>() {
        public void valueChanged(IOption<Object> option) {
          scheduleSave();
        }
      });
    }
  }

  public boolean isPluginEnabled(PluginInfo descriptor) {
    Boolean enabled = pluginEnablement.get(descriptor.getId());
    // No override falls back to the descriptor's default.
    if(enabled == null) {
      return descriptor.isEnabledByDefault();
    } else {
      return enabled;
    }
  }

  public void setPluginEnabled(final PluginInfo descriptor, final boolean enabled) {
    // E.g. for a plugin enabled by default, setting true removes the entry and setting false
    // stores false.
    if (descriptor.isEnabledByDefault() == enabled) {
      pluginEnablement.remove(descriptor.getId());
    } else {
      pluginEnablement.put(descriptor.getId(), enabled);
    }
    scheduleSave();
  }

  public void scheduleSave() {
    if (!loading) {
      saveBuffer.scheduleTrigger();
    }
  }

  private void loadFromFile(File propertiesFile, File jrebelJarFile) {
    // Raised before any option or custom property is touched, so their change listeners cannot
    // queue a save. The finally block clears it even when loading throws.
    loading = true;
    try {
      Properties props = new Properties();
      // A missing file leaves props empty, and a read error is logged with whatever was read kept;
      // loading continues in both cases.
      if(propertiesFile.exists()) {
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
          props.load(in);
        } catch (Exception e) {
          RebelLog.log(e);
        }
      }

      // Each key consumed here is removed from props so it does not come back as a custom
      // property.
      customPlugins.clear();
      String rebelPlugins = props.getProperty("rebel.plugins");
      if (rebelPlugins != null) {
        props.remove("rebel.plugins");
        String[] customPluginsStr = rebelPlugins.split(",");
        for(String customPluginStr : customPluginsStr) {
          CustomPlugin cp = new CustomPlugin(new File(customPluginStr), true);
          // A plugin that fails initializeFromFile is still listed, but its rebel.<id> flag is not
          // looked up, so that key stays among the custom properties.
          if (cp.initializeFromFile()) {
            String propKey = "rebel." + cp.getInfo().getId();
            String property = props.getProperty(propKey);
            if (property != null) {
              cp.enabled = "true".equals(property);
              props.remove(propKey);
            }
          }
          customPlugins.add(cp);
        }
      }
      for (Option<?> option : options) {
        option.loadFrom(props);
        // Removed after loading so the option's key does not reappear as a custom property.
        props.remove(option.getName());
      }

      // With no jar, the existing overrides are kept and any rebel.<id> keys are left in props,
      // where they become custom properties.
      if (jrebelJarFile != null) {
        pluginEnablement.clear();

        Collection<PluginInfo> infos = PluginUtil.loadPluginsInformation(jrebelJarFile);
        for (PluginInfo info : infos) {
          if (info.getId() != null) {
            String id = info.getId();
            String propKey = "rebel." + id;
            String property = props.getProperty(propKey);
            if (property != null) {
              pluginEnablement.put(id, "true".equals(property));
              props.remove(propKey);
            }
          }
        }
      }

      Enumeration<Object> keys = props.keys();
      // Cleared before refilling so a reload does not duplicate entries. Properties.load only
      // produces String keys, so the cast holds.
      customProperties.clear();
      while(keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        if(HIDDEN_PROPERTIES.contains(key)) {
          continue;
        }
        // setCustomProperty attaches a save listener here, but loading is still true, so nothing
        // is queued during the load.
        setCustomProperty(key, props.getProperty(key));
      }
    } finally {
      loading = false;
    }
  }

  public static JRebelConfiguration getProfile(String profileName) {
    JRebelConfiguration profile = profiles.get(profileName);
    // The jar path is taken from the settings component on first use only; later path changes need
    // reinit.
    if (!profile.initialized) {
      String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
      File jrebelJar = new File(rebelPath);

      if (!jrebelJar.exists()) {
        jrebelJar = null; // skip loading plugin enablement when the jar is missing
      }
      profile.loadFromFile(Util.findJRebelProperties(), jrebelJar);
      profile.initialized = true;
    }
    return profile;
  }

  public List<CustomPlugin> getCustomPlugins() {
    return customPlugins;
  }

  public String getCustomProperty(String key) {
    // Linear search returning the first match. setCustomProperty does not check for duplicates, so
    // an earlier entry with the same key wins.
    for(Property p : customProperties) {
      if(p.getKey().equals(key)) {
        return p.getValue();
      }
    }
    return null;
  }

  public Property setCustomProperty(String key, String value) {
    // Adding a property does not schedule a save by itself; only later value changes do, through
    // this listener.
    Property property = new Property(key, value);
    property.addValueChangedListener(new IPropertyChangedListener() {
      public void propertyChanged(Property property) {
        scheduleSave();
      }
    });
    customProperties.add(property);
    return property;
  }

  public static JRebelConfiguration getDefault() {
    return getProfile(DEFAULT_PROFILE_KEY);
  }

  /**
   * Reloads even when already initialised, using the given jar for plugin enablement.
   */
  public void reinit(File jrebelJarFile) {
    loadFromFile(Util.findJRebelProperties(), jrebelJarFile);
    initialized = true;
  }
}
