/*
 * Answers the client library's questions about the host IDE and the chosen agent, using the
 * plugin's stored JRebelSettings and the platform's ApplicationInfo. The griffin flag selects both
 * the core type and which JRebel object reports the version, and griffin together with embedded
 * chooses among three agent selections. getProperty serves a fixed set of rebel.version and
 * rebel.env keys and leaves every other key to the base class. Proxy lookups go to the shared
 * IntellijProxyProvider.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

class IntellijJRebelClientSettings extends JRebelClientSettings {

  public CoreType getCoreType() {
    // griffin true gives JREBEL6; any other setting, embedded or external, gives LEGACY.
    return isGriffin() ? CoreType.JREBEL6 : CoreType.LEGACY;
  }

  private boolean isGriffin() {
    return JRebelSettingsState.getSettings().getGriffin();
  }

  private JRebel getJRebel() {
    if (isGriffin()) {
      return JRebelIntegration.getInstance().getGriffinJRebel();
    } else {
      return JRebelIntegration.getInstance().getLegacyJRebel();
    }
  }

  public String getCoreVersion() {
    return getJRebel().getVersionString();
  }

  @Override
  public String getProperty(String key) {

    // Fetched before the key is checked, so every call touches ApplicationInfo, even for keys
    // handled elsewhere.
    ApplicationInfo info = ApplicationInfo.getInstance();

    if ("rebel.version".equals(key)) {
      return getJRebel().getVersionString();
    } else if ("rebel.env.ide".equals(key)) {
      return "intellij";
    } else if ("rebel.env.ide.product".equals(key)) {
      return info.getBuild().getProductCode();
    } else if ("rebel.env.ide.version".equals(key)) {
      // Major and minor joined with a dot, so major 15 and minor 0 give 15.0.
      return info.getMajorVersion() + "." + info.getMinorVersion();
    } else if ("rebel.env.ide.plugin.version".equals(key)) {
      return JRebelIdeaPlugin.getVersion();
    }

    // Any other key, including null, goes to the base class, because each equals check above is
    // false for it.
    return super.getProperty(key);
  }

  @Nullable
  public ProxySettings getProxyFor(@NotNull URL url) {
    // Rejects a null URL with IllegalArgumentException before the provider is reached.
    if (url == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "url", "com/talnolio/javarebel/idea/plugin/settings/IntellijJRebelClientSettings", "getProxyFor"));
    }
    return IntellijProxyProvider.getInstance().getProxyFor(url);
  }

  public Product getProduct() {
    return Product.INTELLIJ;
  }

  @Override
  protected void switchJRebelClientToGriffinImpl() {
    JRebelSettings settings = JRebelSettingsState.getSettings();
    // When griffin is already on, nothing changes, so an embedded flag set earlier stays as it is.
    if (!settings.getGriffin()) {
      settings.setGriffin(true);
      settings.setEmbedded(false);
    }
  }

  public String getIdePluginVersion() {
    return JRebelIdeaPlugin.getVersion();
  }

  public String getIdeName() {
    return ApplicationInfo.getInstance().getVersionName();
  }

  public String getIdeProduct() {
    return ApplicationInfo.getInstance().getBuild().getProductCode();
  }

  /** The platform's build, such as 193.5233. */
  public String getIdePlatformVersion() {
    return ApplicationInfo.getInstance().getBuild().asStringWithoutProductCode();
  }

  /** Such as 14.1. */
  public String getIdeVersion() {
    ApplicationInfo info = ApplicationInfo.getInstance();
    return info.getMajorVersion() + "." + info.getMinorVersion();
  }

  /** The agent the user chose by path; it is used while neither bundled agent is selected. */
  @Override
  public String getExternalAgentPath() {
    return JRebelSettingsState.getSettings().getJavaRebelPath();
  }

  @Override
  public Boolean isRemoteSyncOnBuild() {
    return RemoteIdeStorageHelper.isSyncOnBuild();
  }

  public AgentSelection getAgentSelection() {
    JRebelSettings settings = JRebelSettingsState.getSettings();
    // griffin is checked first and wins: griffin true gives GRIFFIN whatever embedded is, griffin
    // false with embedded true gives LEGACY, and both false give EXTERNAL.
    if (settings.getGriffin()) {
      return AgentSelection.GRIFFIN;
    } else if (settings.getEmbedded()) {
      return AgentSelection.LEGACY;
    } else {
      return AgentSelection.EXTERNAL;
    }
  }
  
}
