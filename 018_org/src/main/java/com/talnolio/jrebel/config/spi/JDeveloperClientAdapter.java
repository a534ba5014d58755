package com.talnolio.jrebel.config.spi;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.ide.common.CoreType;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * The JRebel client's view of JDeveloper: settings come from the add-in's IDE preferences.
 */
public class JDeveloperClientAdapter extends JRebelClientAdapter {

  public static void init() {
    instance = new JDeveloperClientAdapter();
  }

  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    config.save();
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new JDeveloperClientSettings();
  }

  private static class JDeveloperClientSettings extends JRebelClientSettings {

    @NotNull
    @Override
    public CoreType getCoreType() {
      return getAgentSelection() == AgentSelection.LEGACY ? CoreType.LEGACY : CoreType.JREBEL6;
    }

    @Override
    public String getCoreVersion() {
      return null;
    }

    @Override
    public String getIdePluginVersion() {
      return JDeveloperClientAdapter.class.getPackage().getImplementationVersion();
    }

    @NotNull
    @Override
    public String getIdeName() {
      return "JDeveloper";
    }

    @Override
    public String getIdeProduct() {
      return null;
    }

    @Override
    public String getIdePlatformVersion() {
      return null;
    }

    @Override
    public String getIdeVersion() {
      return null;
    }

    @NotNull
    @Override
    public Product getProduct() {
      return Product.JDEVELOPER;
    }

    @Override
    protected void switchJRebelClientToGriffinImpl() {
      ConfigurationUtil.getRebelIdePreferences().setAgentSelection(RebelIdePreferences.AgentSelection.GRIFFIN);
    }

    @Override
    public AgentSelection getAgentSelection() {
      switch (ConfigurationUtil.getRebelIdePreferences().getAgentSelection()) {
        case LEGACY:
          return AgentSelection.LEGACY;
        case OTHER:
          return AgentSelection.EXTERNAL;
        default:
          return AgentSelection.GRIFFIN;
      }
    }

    @Override
    public String getExternalAgentPath() {
      return ConfigurationUtil.getRebelIdePreferences().getExternalJRebelJarPath();
    }

    @Override
    public Boolean isRemoteSyncOnBuild() {
      return null;
    }
  }
}
