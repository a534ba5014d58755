/*
 * Adapts an IntelliJ Module to the IdeModule abstraction. Its storage reads and writes
 * module-level strings through the module's JRebel facet configuration. getSingleRemoteServer
 * picks the remote server either for the module itself or, when the facet names a master module,
 * for that master. Module names are resolved under a read action.
 */
package com.talnolio.javarebel.idea.plugin.module;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.util.Computable;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntellijIdeModule extends IdeModule {

  private final Module module;

  /**
   * Created once in the constructor, so it wraps the facet configuration present at that moment.
   */
  private final Storage ideStorage;

  public IntellijIdeModule(@NotNull final Module module) {
    this.module = module;
    this.ideStorage = new Storage(module);
  }

  public IdeStorage storage() {
    return ideStorage;
  }

  @Nullable
  public RemoteServerConfiguration getSingleRemoteServer() {
    final JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet != null) {
      final JRebelFacetConfiguration conf = (JRebelFacetConfiguration) facet.getConfiguration();
      if (conf.isRemotingEnabled()) {
        String masterModuleName = conf.getMasterModuleName();
        // With no master module set, the server configured for this module is returned.
        if (masterModuleName == null) {
          return RemoteServerConfigurations.getInstance().getModuleSpecificRemoteServer(this);
        } else {
          Module masterModule = getModuleByName(masterModuleName);
          // Delegates only when the master resolves and getMasterModule finds no resolvable master
          // behind it. If the master itself points at an existing module, or the master name
          // matches nothing, the result is null, so delegation never goes more than one step.
          if (masterModule != null && getMasterModule(masterModule) == null) {
            return new IntellijIdeModule(masterModule).getSingleRemoteServer();
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns null when the module has no JRebel facet, remoting is off, no master name is set, or
   * the name matches no module in the project.
   */
  private Module getMasterModule(final Module currentModule) {
    final JRebelFacet facet = JRebelFacet.getInstance(currentModule);
    if (facet == null) {
      return null;
    }
    final JRebelFacetConfiguration conf = (JRebelFacetConfiguration) facet.getConfiguration();
    if (!conf.isRemotingEnabled()) {
      return null;
    }
    String masterModuleName = conf.getMasterModuleName();
    if (masterModuleName == null) {
      return null;
    }
    Module masterModule = getModuleByName(masterModuleName);
    if (masterModule == null) {
      return null;
    }
    return masterModule;
  }

  @Nullable
  private Module getModuleByName(final String moduleName) {
    // The lookup runs under a read action so the module model can be read from any thread.
    return ApplicationManager.getApplication().runReadAction(new Computable<Module>() {
      @Override
      public Module compute() {
        return ModuleManager.getInstance(module.getProject()).findModuleByName(moduleName);
      }
    });
  }

  /**
   * Without a JRebel facet at construction, reads return null and writes are silently dropped.
   */
  class Storage extends IdeStorage {

    private final JRebelFacetConfiguration facetConfiguration;

    public Storage(Module module) {
      JRebelFacet jRebelFacet = JRebelFacet.getInstance(module);
      facetConfiguration = jRebelFacet != null ? (JRebelFacetConfiguration)jRebelFacet.getConfiguration() : null;
    }

    @Override
    public String getString(String key) {
      return facetConfiguration != null ? facetConfiguration.readModuleStorageString(key) : null;
    }

    @Override
    public void setString(String key, String value) {
      if (facetConfiguration != null) {
        facetConfiguration.writeModuleStorageString(key, value);
      }

    }
  }


}
