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
      facetConfiguration = (jRebelFacet != null) ? (JRebelFacetConfiguration) jRebelFacet.getConfiguration() : null;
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
    // JRebel counts as enabled for this module only when RebelXML reports the file in its cache.
    // The one-second amount is passed to that check.
    return RebelXML.getInstance(module).existsInCache(TimeAmount.seconds(1));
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
