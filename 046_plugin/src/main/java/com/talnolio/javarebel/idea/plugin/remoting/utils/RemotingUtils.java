/*
 * Keeps one helper per IDE module in a static map and uses it to switch that module's JRebel
 * remote server selection on and off. Creating an instance goes through getInstance, and its entry
 * stays in the map until moduleDisposed removes it. initRemoting enables the selection, writes the
 * remote XML and then starts a file event processor. deleteRemoting undoes these steps and also
 * drops the module's hash cache. findModuleByRemotingId scans a project's modules to find the one
 * whose cached remote configuration has a given remote id.
 */
package com.talnolio.javarebel.idea.plugin.remoting.utils;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.ToggleRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModuleCache;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemotingUtils {
  private static final Log log = Log.getInstance(RemotingUtils.class);

  private static Map<Module,RemotingUtils> map = new HashMap<>();

  private Module module;

  private RemotingUtils(Module module) {
    this.module = module;
  }

  /**
   * Creates the helper lazily and returns the same one for a module on every call. After
   * moduleDisposed removes it, the next call builds a new one.
   */
  public static synchronized RemotingUtils getInstance(@NotNull Module module) {
    RemotingUtils util = map.get(module);

    if (util == null) {
      util = new RemotingUtils(module);
      map.put(module, util);
    }

    return util;
  }

  public static synchronized void moduleDisposed(Module module) {
    map.remove(module);
  }

  /**
   * Any selection other than OFF counts as enabled, not only an explicit on state.
   */
  public boolean isRemotingEnabled() {
    return RemoteServerConfigurations.ServerSelection.OFF !=
      IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule());
  }

  private void setRemotingEnabled(boolean value) {
    IdeRemoting.getInstance().getConfigurations().setServerSelectionEnabled(ideModule(), value);
  }

  /**
   * Builds a new wrapper on every call rather than keeping one.
   */
  private IntellijIdeModule ideModule() {
    return new IntellijIdeModule(module);
  }

  /**
   * The processor is disposed before the selection is switched off and the XML is deleted. The UI
   * refresh comes last, so it sees the state after all removals.
   */
  public void deleteRemoting() {
    IntellijFileEventProcessorManager.getInstance().dispose(module);
    setRemotingEnabled(false);
    IntellijRemoteStateManager.getInstance().removeHashCache(module);
    RemoteXML.getInstance(module).delete();
    ApplicationManager.getApplication().getService(BrokerService.class).triggerUiRefresh();
  }

  public void initRemoting() {
    initRemoting(false);
  }

  /**
   * When the rebel XML is missing, remoting goes ahead only if the facet call returns true.
   * Otherwise nothing changes. The file event processor is created last, after the selection is
   * enabled and the remote XML is written.
   */
  public void initRemoting(boolean overwriteExistingRemoteXml) {
    boolean enableRemote = true;
    if (!RebelXML.getInstance(module).exists()) {
      enableRemote = ToggleRebelFacetAction.conditionalEnableJRebelFacet(module, false, false);
    }

    if (enableRemote) {
      setRemotingEnabled(true);
      RemoteXML.getInstance(module).enableRemoting(overwriteExistingRemoteXml);
      ApplicationManager.getApplication().getService(BrokerService.class).triggerUiRefresh();
      IntellijFileEventProcessorManager.getInstance().createProcessor(module);
    }
  }

  /**
   * The steps run in order, and the first exception ends the sequence. For example, if deleting
   * the rebel XML throws, deleteRemoting never runs. The exception is only logged.
   */
  public void disableJRebel() {
    try {
      ideModule().setJRebelEnabled(false);
      RebelXML.getInstance(module).delete();
      deleteRemoting();
    }
    catch (Exception e) {
      log.error(e);
    }
  }

  /** To be used by tests only */
  @TestOnly
  public static RemotingUtils getRegisteredInstance(@NotNull Module module) {
    return map.get(module);
  }

  @Nullable
  public static Module findModuleByRemotingId(Project project, String remoteID) {
    // Returns the first matching module in ModuleManager order, or null. Modules with remoting
    // off, or with no cached remote module, are skipped. Scanning also creates a helper for every
    // module it checks.
    for (Module m : ModuleManager.getInstance(project).getModules()) {
      if (RemotingUtils.getInstance(m).isRemotingEnabled()) {
        IntellijRemoteModule remoteModule = IntellijRemoteModuleCache.getCached(m);
        if (remoteModule != null) {
          Configuration conf = remoteModule.getConf();
          if (remoteID.equals(conf.getRemoteId())) {
            return m;
          }
        }
      }
    }
    return null;
  }
}
