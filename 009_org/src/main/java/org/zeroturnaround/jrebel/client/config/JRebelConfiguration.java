package org.zeroturnaround.jrebel.client.config;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.IValueChangedListener;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The IDE's view of jrebel.properties in the JRebel base directory, the file that the agent reads
 * too. Options are typed; every other key is kept as a custom property. A change of an option or
 * custom property asks the IDE adapter for a buffered save.
 */
public class JRebelConfiguration {

  private static final String REBEL_PROPERTIES_VERSION = "rebel.properties.version";
  private static final String PROJECT_PATH_PREFIX = "rebel.projectpath.";

  private static final JRebelConfiguration DEFAULT = new JRebelConfiguration();

  private final Stored<File> licenseFile = new FileOption("rebel.license", null);
  private final Stored<String> licenseServerUrl = new StringOption("rebel.license.url", null);
  private final Stored<String> licenseServerEmail = new StringOption("rebel.license.email", null);
  /** 0 license file, 1 license server, 2 activation; the agent's default is the license server. */
  private final Stored<Integer> preferredLicense = new IntOption("rebel.preferred.license", 1);
  private final Stored<Integer> offlineLeaseDuration = new IntOption("rebel.ide.offline_lease_duration", 7);
  private final Stored<Boolean> passProxySettings = new BoolOption("rebel.ide.forward_proxy_args", false);
  private final Stored<Integer> avgRedeployTime = new IntOption("rebel.stats.time", 146);
  private final Stored<Boolean> statisticsEnabled = new BoolOption("rebel.stats", true);
  private final Stored<Boolean> disableUpdate = new BoolOption("rebel.disable_update", false);
  private final Stored<Boolean> usageReportingEnabled = new BoolOption("rebel.usage_reporting", true);
  private final Stored<Boolean> allowBuildInfo = new BoolOption("rebel.use_build_info", true);
  private final Stored<String> rebelLog = new StringOption("rebel.log", "false");
  private final Stored<Boolean> performanceLogging = new BoolOption("rebel.log.perf", false);
  private final Stored<Boolean> consoleLogging = new BoolOption("rebel.log.stdout", true);
  /** Written even when it holds the default, so the agent logs where the IDE looks. */
  private final Stored<File> logFile = new FileOption("rebel.log.file", new File(getConfigurationDirectory(), "jrebel.log"), true);

  private final List<Stored<?>> options = Arrays.<Stored<?>>asList(licenseFile, licenseServerUrl, licenseServerEmail,
      preferredLicense, offlineLeaseDuration, passProxySettings, avgRedeployTime, statisticsEnabled, disableUpdate,
      usageReportingEnabled, allowBuildInfo, rebelLog, performanceLogging, consoleLogging, logFile);

  /** A view over disableUpdate; only disableUpdate is stored. */
  private final IOption<Boolean> updateChecksEnabled = new Derived<Boolean, Boolean>(disableUpdate) {
    Boolean apply(Boolean value) {
      return value == null ? null : !value;
    }

    Boolean unapply(Boolean value) {
      return value == null ? null : !value;
    }
  };

  /** A view over rebel.log; only the rebel.log string is stored. */
  private final IOption<LogLevel> logLevel = new Derived<LogLevel, String>(rebelLog) {
    LogLevel apply(String value) {
      return LogLevel.fromPropertyValue(value);
    }

    String unapply(LogLevel value) {
      return value == null ? null : value.propertyValue;
    }
  };

  private final Map<String, String> customProperties = new LinkedHashMap<String, String>();

  private volatile boolean loading;
  private volatile boolean initialized;

  private JRebelConfiguration() {
    for (Stored<?> option : options) {
      option.addChangeListener();
    }
  }

  public static JRebelConfiguration getDefault() {
    DEFAULT.init();
    return DEFAULT;
  }

  public static File getUserHomeDir() {
    return JRebelCommon.getUserHomeDir();
  }

  public static File getConfigurationDirectory() {
    return JRebelCommon.getUserHomeDir();
  }

  public File getConfigurationFile() {
    return new File(getConfigurationDirectory(), "jrebel.properties");
  }

  /**
   * Loads the file on the first call only.
   */
  public synchronized void init() {
    if (!initialized) {
      reinit();
    }
  }

  /**
   * Reads the file again, dropping the values held in memory.
   */
  public synchronized void reinit() {
    load(getConfigurationFile());
    initialized = true;
  }

  /**
   * Plug-in enablement is kept as rebel.&lt;id&gt; keys whatever the jar holds, so the jar is not
   * needed to read the file.
   */
  public void reinit(File jrebelJar) {
    reinit();
  }

  public IOption<File> licenseFile() {
    return licenseFile;
  }

  public IOption<String> licenseServerUrl() {
    return licenseServerUrl;
  }

  public IOption<String> licenseServerEmail() {
    return licenseServerEmail;
  }

  public IOption<Integer> preferredLicense() {
    return preferredLicense;
  }

  public IOption<Integer> offlineLeaseDuration() {
    return offlineLeaseDuration;
  }

  public IOption<Boolean> passProxySettings() {
    return passProxySettings;
  }

  public Option<Integer> avgRedeployTime() {
    return avgRedeployTime;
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

  public IOption<Boolean> allowBuildInfo() {
    return allowBuildInfo;
  }

  public Option<String> rebelLog() {
    return rebelLog;
  }

  public IOption<LogLevel> logLevel() {
    return logLevel;
  }

  public IOption<Boolean> performanceLogging() {
    return performanceLogging;
  }

  public IOption<Boolean> consoleLogging() {
    return consoleLogging;
  }

  public IOption<File> logFile() {
    return logFile;
  }

  public String getLogDir() {
    return logFile.getValueOrDefault().getParent();
  }

  /**
   * The rebel.temp.dir custom property, else the JVM's temp directory, as the agent does.
   */
  public File getTempDirectory() {
    String dir = getCustomProperty("rebel.temp.dir");
    return new File(dir != null ? dir : System.getProperty("java.io.tmpdir"));
  }

  public synchronized String getCustomProperty(String key) {
    return customProperties.get(key);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getCustomProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public void setCustomProperty(String key, String value) {
    String old;
    synchronized (this) {
      old = customProperties.put(key, value);
    }
    if (old == null ? value != null : !old.equals(value)) {
      scheduleSave();
    }
  }

  public void removeCustomProperty(String key) {
    boolean removed;
    synchronized (this) {
      removed = customProperties.containsKey(key);
      customProperties.remove(key);
    }
    if (removed) {
      scheduleSave();
    }
  }

  /**
   * rebel.projectpath.&lt;id&gt;, which the agent reads to resolve a project's paths.
   */
  public void addProjectPathVariable(String id, File path) {
    setCustomProperty(PROJECT_PATH_PREFIX + id, path.getAbsolutePath());
  }

  public boolean isPluginEnabled(PluginInfo descriptor) {
    String value = descriptor.getId() == null ? null : getCustomProperty("rebel." + descriptor.getId());
    return value == null ? descriptor.isEnabledByDefault() : "true".equals(value.trim());
  }

  public void setPluginEnabled(PluginInfo descriptor, boolean enabled) {
    if (descriptor.isEnabledByDefault() == enabled) {
      removeCustomProperty("rebel." + descriptor.getId());
    } else {
      setCustomProperty("rebel." + descriptor.getId(), Boolean.toString(enabled));
    }
  }

  private void scheduleSave() {
    if (!loading && initialized) {
      JRebelClientAdapter.getInstance().asyncSaveConfiguration(this);
    }
  }

  public void instantSave() {
    save();
  }

  /**
   * Writes the options and the custom properties; a custom property overrides an option of the
   * same key. Errors are logged.
   */
  public synchronized void save() {
    Properties props = new Properties();
    props.setProperty(REBEL_PROPERTIES_VERSION, "2");
    for (Stored<?> option : options) {
      option.saveIn(props);
    }
    props.putAll(customProperties);
    File file = getConfigurationFile();
    try {
      if (!file.getParentFile().exists()) {
        file.getParentFile().mkdirs();
      }
      OutputStream out = new FileOutputStream(file);
      try {
        props.store(out, "Saved by the JRebel IDE plug-in");
      } finally {
        out.close();
      }
    } catch (IOException e) {
      Log.getInstance(JRebelConfiguration.class).error("Could not save " + file, e);
    }
  }

  private synchronized void load(File file) {
    loading = true;
    try {
      Properties props = new Properties();
      if (file.exists()) {
        try {
          InputStream in = new FileInputStream(file);
          try {
            props.load(in);
          } finally {
            in.close();
          }
        } catch (IOException e) {
          Log.getInstance(JRebelConfiguration.class).error("Could not read " + file, e);
        }
      }
      props.remove(REBEL_PROPERTIES_VERSION);
      for (Stored<?> option : options) {
        option.loadFrom(props);
        props.remove(option.getName());
      }
      customProperties.clear();
      for (String key : new ArrayList<String>(props.stringPropertyNames())) {
        customProperties.put(key, props.getProperty(key));
      }
    } finally {
      loading = false;
    }
  }

  /**
   * An option stored under its name; an unset or default value is not written.
   */
  private abstract class Stored<T> extends Option<T> {
    private final boolean forceSave;

    Stored(String name, T defaultValue, boolean forceSave) {
      super(name, defaultValue, defaultValue);
      this.forceSave = forceSave;
    }

    abstract T parse(String value);

    void addChangeListener() {
      addValueChangedListener(new IValueChangedListener<T>() {
        public void valueChanged(IOption<T> option) {
          scheduleSave();
        }
      });
    }

    void loadFrom(Properties props) {
      String value = props.getProperty(name);
      T parsed = null;
      if (value != null) {
        try {
          parsed = parse(value.trim());
        } catch (RuntimeException e) {
          Log.getInstance(JRebelConfiguration.class).warn("Ignoring invalid value of " + name + ": " + value);
        }
      }
      setValue(parsed != null ? parsed : getDefaultValue());
    }

    void saveIn(Properties props) {
      T value = getValueOrDefault();
      if (value != null && (forceSave || !isDefault())) {
        props.setProperty(name, format(value));
      }
    }

    String format(T value) {
      return value.toString();
    }
  }

  private class StringOption extends Stored<String> {
    StringOption(String name, String defaultValue) {
      super(name, defaultValue, false);
    }

    String parse(String value) {
      return value;
    }
  }

  private class IntOption extends Stored<Integer> {
    IntOption(String name, Integer defaultValue) {
      super(name, defaultValue, false);
    }

    Integer parse(String value) {
      return Integer.valueOf(value);
    }
  }

  private class BoolOption extends Stored<Boolean> {
    BoolOption(String name, Boolean defaultValue) {
      super(name, defaultValue, false);
    }

    Boolean parse(String value) {
      return Boolean.valueOf(value);
    }
  }

  private class FileOption extends Stored<File> {
    FileOption(String name, File defaultValue) {
      this(name, defaultValue, false);
    }

    FileOption(String name, File defaultValue, boolean forceSave) {
      super(name, defaultValue, forceSave);
    }

    File parse(String value) {
      return value.length() == 0 ? null : new File(value);
    }

    String format(File value) {
      return value.getPath();
    }
  }

  /**
   * An option computed from another one; listeners hear of the underlying option's changes.
   */
  private abstract static class Derived<A, B> implements IOption<A> {
    private final IOption<B> underlying;
    private final List<IValueChangedListener<A>> listeners = new CopyOnWriteArrayList<IValueChangedListener<A>>();

    Derived(IOption<B> underlying) {
      this.underlying = underlying;
      underlying.addValueChangedListener(new IValueChangedListener<B>() {
        public void valueChanged(IOption<B> option) {
          for (IValueChangedListener<A> listener : listeners) {
            listener.valueChanged(Derived.this);
          }
        }
      });
    }

    abstract A apply(B value);

    abstract B unapply(A value);

    public A getDefaultValue() {
      return apply(underlying.getDefaultValue());
    }

    public A getValue() {
      return apply(underlying.getValueOrDefault());
    }

    public A getValueOrDefault() {
      return getValue();
    }

    public void setValue(A value) {
      underlying.setValue(unapply(value));
    }

    public boolean isDefault() {
      return underlying.isDefault();
    }

    public void addValueChangedListener(IValueChangedListener<A> listener) {
      listeners.add(listener);
    }

    public void removeValueChangedListener(IValueChangedListener<A> listener) {
      listeners.remove(listener);
    }
  }
}
