package com.talnolio.javarebel.idea.plugin.module;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class IntellijIdeModule extends IdeModule {

  private static final String KEY_JREBEL_ENABLED = "jrebelEnabled";

  private final Module module;
  private final Storage ideStorage;
  
  public IntellijIdeModule(@NotNull Module module) {
    this.module = module;
    this.ideStorage = new Storage(module);
  }
  
  public IdeStorage storage() {
    return ideStorage;
  }
  
  /**
   * Reads and writes go to the JRebel facet configuration of the module. The facet is looked up
   * once, here, so a facet added later is not seen. Without a facet, getString returns null and
   * setString does nothing.
   */
  private class Storage extends IdeStorage {
    private final JRebelFacetConfiguration facetConfiguration;
    private Storage(Module module) {
      JRebelFacet jRebelFacet = JRebelFacet.getInstance(module);
      facetConfiguration = (jRebelFacet != null) ? jRebelFacet.getConfiguration() : null;
    }

    @Override
    public String getString(String key) {
      return (facetConfiguration != null) ? facetConfiguration.readModuleStorageString(key) : null;
    }

    @Override
    public void setString(String key, String value) {
      if (facetConfiguration != null) {
        facetConfiguration.writeModuleStorageString(key, value);
      }
    }
  }

  public boolean isJRebelEnabled() {
    // The flag written by setJRebelEnabled decides, so an external rebel.xml that is missing for
    // now can still be restored. A module without the flag counts as enabled when RebelXML reports
    // the file in its cache; the one-second amount is passed to that check.
    String enabled = storage().getString(KEY_JREBEL_ENABLED);
    if (enabled != null) {
      return Boolean.parseBoolean(enabled);
    }
    return RebelXML.getInstance(module).existsInCache(TimeAmount.seconds(1));
  }

  /**
   * Kept in the JRebel facet configuration, so the facet must exist first; without it nothing is
   * stored.
   */
  public void setJRebelEnabled(boolean enabled) {
    storage().setString(KEY_JREBEL_ENABLED, String.valueOf(enabled));
  }

  @Override
  public boolean isRemoteServerSupportEnabled() {
    // The JRebel check runs first, so remoting state is never queried for a module without JRebel.
    return isJRebelEnabled() && RemotingUtils.getInstance(module).isRemotingEnabled();
  }

  public String getName() {
    return module.getName();
  }

  public void disableRemoteServerSupport() {
    RemotingUtils.getInstance(module).deleteRemoting();
  }
}
