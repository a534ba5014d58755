/*
 * Describes the standalone client to the JRebel client library: product STANDALONE, core type
 * JREBEL6, a version from the package manifest, IDE name "standalone" and proxies from JVM
 * settings, with the IDE-specific values left null.
 */
package com.talnolio.config.gui.activation;

import com.talnolio.http.JVMProxyProvider;
import com.talnolio.http.ProxyProvider;
import com.talnolio.jrebel.ide.common.CoreType;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;

/**
 * Settings for JRebel client.
 */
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
    // The Specification-Version of this class's package from its manifest; null when the jar
    // declares none.
    return StandaloneClientSettings.class.getPackage().getSpecificationVersion();
  }

  @Override
  public String getIdePluginVersion() {
    return null;
  }

  @NotNull
  @Override
  public String getIdeName() {
    return "standalone";
  }

  @Override
  public String getIdeProduct() {
    // Same value as the IDE name, "standalone".
    return getIdeName();
  }

  @Override
  public String getIdePlatformVersion() {
    return null;
  }

  public ProxyProvider getProxyProvider() {
    // Returns a new provider on each call.
    return new JVMProxyProvider();
  }

  /**
   * The proxy of the JVM's http(s).proxy* settings, as getProxyProvider gives it.
   */
  @Override
  public ProxySettings getProxyFor(URL url) {
    // Builds a fresh provider from the client library's own package on every call, a different
    // class from the one getProxyProvider returns.
    return new org.zeroturnaround.http.JVMProxyProvider().getProxyFor(url);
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
  public Boolean isRemoteSyncOnBuild() {
    // Remote sync on build is reported as not supported (null).
    return null;
  }

}
