/*
 * Identifies the client to the JRebel client library as a standalone JRebel 6 product with no host
 * IDE. Most IDE-related queries return null, remote sync on build is reported as unsupported, and
 * switching to the Griffin implementation does nothing.
 */
package com.talnolio.config.gui.activation;

import com.talnolio.jrebel.ide.common.CoreType;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;

public class StandaloneClientSettings extends JRebelClientSettings {

  @Override
  public Product getProduct() {
    return Product.STANDALONE;
  }

  @Override
  @NotNull
  public CoreType getCoreType() {
    return CoreType.JREBEL6;
  }

  @Override
  public String getCoreVersion() {
    // Taken from the package's manifest specification version, so it is null when there is no such
    // manifest entry.
    return StandaloneClientSettings.class.getPackage().getSpecificationVersion();
  }

  @Override
  public String getIdePluginVersion() {
    // Null here and in the other IDE queries, since no IDE plugin is present.
    return null;
  }

  @Override
  @NotNull
  public String getIdeName() {
    return "standalone";
  }

  @Override
  public String getIdeProduct() {
    return getIdeName();
  }

  @Override
  public String getIdePlatformVersion() {
    return null;
  }

  @Override
  public String getIdeVersion() {
    return null;
  }

  @Override
  public AgentSelection getAgentSelection() {
    return null;
  }

  @Override
  protected void switchJRebelClientToGriffinImpl() {
  }

  @Override
  public String getExternalAgentPath() {
    return null;
  }

  @Override
  @NotNull
  public SyncOnBuildState isRemoteSyncOnBuild() {
    return SyncOnBuildState.NOT_SUPPORTED;
  }
}
