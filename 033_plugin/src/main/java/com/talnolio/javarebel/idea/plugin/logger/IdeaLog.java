/*
 * Sets up the JRebel client's logging for the IDE. The static block registers the product with Log
 * when the class loads. The first call to init() applies the log level stored in the persistent
 * settings, then logs one header with the Java version, the JRebel version and mode, and the IDE
 * and plugin versions. The component lifecycle methods do nothing, so this setup happens only when
 * init() is called.
 */
package com.talnolio.javarebel.idea.plugin.logger;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.notifications.PersistentSettings;
import com.talnolio.javarebel.idea.plugin.notifications.PersistentSettingsManager;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The Idea JRebel log.
 */
public class IdeaLog implements ApplicationComponent {

  static {
    // Runs once at class load, before init() or any Log.getInstance call here, so loggers are
    // obtained only after the product is set.
    Log.init(Log.Product.INTELLIJ);
  }

  private static boolean hasInitialized = false;

  public static synchronized void init() {
    if (hasInitialized) {
      return;
    }
    // Set before the work below, so a second call returns at once, even if the first call's
    // configuration threw partway.
    hasInitialized = true;
    configureLogLevel();
    printHeaders();
  }

  /**
   * -1 means no settings were available, and the library's current level is then left unchanged.
   * When settings exist but hold no level, INFO's value is written back into them, so later reads
   * see a stored value.
   */
  private static void configureLogLevel() {
    Log log = Log.getInstance(IdeaLog.class);
    int logLevel = -1;

    PersistentSettings settings = PersistentSettingsManager.getInstance().getState();
    if (settings != null) {
      if (settings.getLogLevel() == null) {
        settings.setLogLevel(Log.LogLevel.INFO.value);
      }
      logLevel = settings.getLogLevel();
      log.info("Log level is configured to " + logLevel);
    } else {
      log.error("Settings component not yet available");
    }

    // A stored number that no LogLevel value equals makes findLogLevelFor return null and is
    // ignored; for example, a stored 99 with no level of value 99 keeps the current level.
    if (logLevel != -1) {
      Log.LogLevel level = findLogLevelFor(logLevel);
      if (level != null) {
        Log.setLogLevel(level);
      }
    }
  }

  /**
   * Returns the first enum constant whose value equals the argument, or null when none does.
   */
  @Nullable
  private static Log.LogLevel findLogLevelFor(int logLevel) {
    for (Log.LogLevel level : Log.LogLevel.values()) {
      if (level.value == logLevel) {
        return level;
      }
    }
    return null;
  }

  /**
   * Builds three lines, each ending in "\n", and writes them in a single info call.
   */
  private static void printHeaders() {
    StringBuilder strb = new StringBuilder();
    strb.append("Java version: ");
    strb.append(System.getProperty("java.version"));
    strb.append("\n");

    strb.append("JRebel version used: ");
    try {
      // Any exception from resolving the path, creating the client or reading the version is
      // caught, so the header is still logged with "Unknown due to" and the message.
      String jRebelFullVersionString = new JRebel(new File(JRebelSettingsState.getRebelPath())).getFullVersionString();

      jRebelFullVersionString += " " + (JRebelSettingsState.getSettings().getGriffin()?"griffin":"legacy");

      strb.append(jRebelFullVersionString);
    } catch(Exception e) {
      strb.append("Unknown due to ").append(e.getMessage());
    }
    strb.append("\n");

    strb.append(ideIdentification());
    strb.append("\n");

    Log.getInstance(IdeaLog.class).info(strb.toString());
  }

  /**
   * Yields "<version name> <build> JRebel plugin: <plugin version>", with "<unknown>" for a null
   * descriptor; any exception gives an ERROR text instead of propagating.
   */
  private static String ideIdentification() {
    String ideInfo;
    try {
      IdeaPluginDescriptor descriptor = JRebelIdeaPlugin.pluginDescriptor();
      String ideShortVersionString = ApplicationInfo.getInstance().getBuild().asString();
      ideInfo = String.format("%s %s JRebel plugin: %s", ApplicationInfo.getInstance().getVersionName(), ideShortVersionString, descriptor == null ? "<unknown>" : descriptor.getVersion());
    } catch (Exception e) {
      ideInfo = "ERROR: IDE info unknown due to: " + e.getMessage();
    }
    return ideInfo;
  }

  @Override
  public void initComponent(){}

  @Override
  public void disposeComponent(){}

  @NotNull
  @Override
  public String getComponentName(){
    return "JRebelIdeaLog";
  }
}
