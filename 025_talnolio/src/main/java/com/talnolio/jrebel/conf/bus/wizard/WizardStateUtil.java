package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.File;
import java.util.Properties;

/**
 * Moves the wizard's answers between the settings file ("wizard.*" settings and the agent's
 * rebel.license) and the wizard state.
 */
public final class WizardStateUtil {

  private WizardStateUtil() {
  }

  /**
   * Reads the wizard's own settings and removes them from the properties, so that only the agent's
   * settings stay there. An unknown or missing value keeps the state's current one.
   */
  public static void readFromProperties(Properties props, WizardState state) {
    Item ide = find(IDE.ALL, (String) props.remove("wizard.ide"));
    if (ide != null) {
      state.setIDE(ide);
    }
    Item javaVersion = find(JavaVersion.ALL, (String) props.remove("wizard.java_version"));
    if (javaVersion != null) {
      state.setJavaVersion(javaVersion);
    }
    Item os = find(OperatingSystem.ALL, (String) props.remove("wizard.os"));
    if (os != null) {
      state.setOperatingSystem(os);
    }
    Item server = find(state.getServersAvailable(), (String) props.remove("wizard.server"));
    if (server != null) {
      state.setServer(server);
    }
    String maven = (String) props.remove("wizard.maven_used");
    if (maven != null) {
      state.setMavenUsed(Boolean.valueOf(maven));
    }
    String manual = (String) props.remove("wizard.application_manual");
    if (manual != null) {
      state.setApplicationConfiguredManually(Boolean.valueOf(manual));
    }
    String fromIde = (String) props.remove("wizard.start_server_from_ide");
    if (fromIde != null) {
      state.setStartServerFromIDE(Boolean.valueOf(fromIde));
    }
    String redeploy = (String) props.remove("wizard.redeploy_time");
    if (redeploy != null) {
      state.setRedeployTime(Integer.parseInt(redeploy));
    }
    String license = (String) props.remove(state.licenseFile().getName());
    if (license != null) {
      state.licenseFile().set(new File(license));
    }
  }

  public static void toProperties(Properties props, WizardState state) {
    props.setProperty("wizard.ide", state.getIDE().getId());
    props.setProperty("wizard.java_version", state.getJavaVersion().getId());
    props.setProperty("wizard.os", state.getOperatingSystem().getId());
    props.setProperty("wizard.server", state.getServer().getId());
    props.setProperty("wizard.maven_used", String.valueOf(state.isMavenUsed()));
    props.setProperty("wizard.application_manual", String.valueOf(state.isApplicationConfiguredManually()));
    props.setProperty("wizard.start_server_from_ide", String.valueOf(state.isStartServerFromIDE()));
    props.setProperty("wizard.redeploy_time", String.valueOf(state.getRedeployTime()));
    File license = state.licenseFile().get();
    if (license != null) {
      props.setProperty(state.licenseFile().getName(), license.getAbsolutePath());
    }
  }

  private static Item find(Item[] items, String id) {
    for (Item item : items) {
      if (item.getId().equals(id)) {
        return item;
      }
    }
    return null;
  }
}
