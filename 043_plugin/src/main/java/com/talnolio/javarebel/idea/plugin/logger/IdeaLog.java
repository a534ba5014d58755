/*
 * Writes a diagnostic header to the JRebel log covering the Java version, the JRebel version and
 * mode, and the IDE and plugin versions. The static block sets up logging for the IntelliJ product
 * when the class loads, which happens before init or the Log.getInstance call here can run. The
 * component lifecycle methods do nothing, so the header is logged only when init is called.
 */
package com.talnolio.javarebel.idea.plugin.logger;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;

public class IdeaLog implements ApplicationComponent {

  static {
    Log.init(Log.Product.INTELLIJ);
  }

  public static void init() {
    printHeaders();
  }

  private static void printHeaders() {
    StringBuilder strb = new StringBuilder();

    strb.append("Java version: ");
    strb.append(System.getProperty("java.version"));
    strb.append("\n");

    strb.append("JRebel version used: ");
    try {
      // Any exception while reading the JRebel version or the settings is caught below, and the
      // header is still logged with the failure message in its place.
      String jRebelFullVersionString = new JRebel(new File(JRebelSettingsState.getRebelPath())).getFullVersionString();
      // Appends "griffin" or "legacy" depending on the settings flag.
      jRebelFullVersionString += " " + (JRebelSettingsState.getSettings().getGriffin() ? "griffin" : "legacy");
      strb.append(jRebelFullVersionString);
    } catch (Exception e) {
      strb.append("Unknown due to ").append(e.getMessage());
    }
    strb.append("\n");

    strb.append(ideIdentification());
    strb.append("\n");

    Log.getInstance(IdeaLog.class).info(strb.toString());
  }

  private static String ideIdentification() {
    String ideInfo;
    try {
      IdeaPluginDescriptor descriptor = JRebelIdeaPlugin.pluginDescriptor();

      String ideShortVersionString = ApplicationInfo.getInstance().getBuild().asString();

      // A missing plugin descriptor yields "<unknown>" instead of failing the whole IDE line.
      String pluginVersion = (descriptor == null) ? "<unknown>" : descriptor.getVersion();

      ideInfo = String.format("%s %s JRebel plugin: %s",
          ApplicationInfo.getInstance().getVersionName(), ideShortVersionString, pluginVersion);
    } catch (Exception e) {
      ideInfo = "ERROR: IDE info unknown due to: " + e.getMessage();
    }

    return ideInfo;
  }

  @Override
  public void initComponent() {
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "JRebelIdeaLog";
  }
}
