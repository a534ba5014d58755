/*
 * Keeps one RemotingUtils per Module and offers operations that switch remoting on or off for that
 * module. Remoting state is read from and written to RemoteServerConfigurations through an
 * IntellijIdeModule wrapper. initRemoting enables the server selection, generates RebelXML if
 * needed, enables remoting in RemoteXML and creates the file event processor. deleteRemoting
 * undoes these steps, and disableJRebel also deletes RebelXML and the facet.
 */
package com.talnolio.javarebel.idea.plugin.remoting.utils;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.actions.GenerateRebelAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

/**
 * <p>Per-module helper for enabling, disabling and configuring remoting.</p>
 */
public class RemotingUtils {
  private static final Log log = Log.getInstance(RemotingUtils.class);

  /**
   * Entries are never removed in this class; access goes through the class-level lock of
   * getInstance.
   */
  private static Map<Module, RemotingUtils> map = new HashMap<Module, RemotingUtils>();

  private Module module;

  private RemotingUtils(Module module) {
    this.module = module;
  }

  /**
   * The first call for a module creates and stores the helper, and later calls return that same
   * instance.
   */
  public static synchronized RemotingUtils getInstance(@NotNull Module module) {
    RemotingUtils utils = map.get(module);
    if (utils == null) {
      utils = new RemotingUtils(module);
      map.put(module, utils);
    }
    return utils;
  }

  public boolean isRemotingEnabled() {
    // Any server selection other than OFF counts as enabled.
    return !RemoteServerConfigurations.ServerSelection.OFF.equals(
      RemoteServerConfigurations.getInstance().getServerSelection(new IntellijIdeModule(module)));
  }

  private void setRemotingEnabled(boolean enabled) {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    // Without a facet, the configuration is left unchanged.
    if (facet == null) return;
    RemoteServerConfigurations.getInstance().setServerSelectionEnabled(new IntellijIdeModule(module), enabled);
  }

  public void deleteRemoting() {
    IntellijFileEventProcessorManager.getInstance().dispose(module);
    setRemotingEnabled(false);
    IntellijRemoteStateManager.getInstance().removeHashCache(module);
    JRebelFacet facet = JRebelFacet.getInstance(module);
    // Disposal, disabling and cache removal have already run; only the RemoteXML deletion needs
    // the facet.
    if (facet == null) return;
    RemoteXML.getInstance(module).delete();
  }

  public void initRemoting() {
    setRemotingEnabled(true);
    // If RebelXML is not found in its cache (checked with a 500 ms TimeAmount), generation is
    // attempted before RemoteXML is enabled.
    if (!RebelXML.getInstance(module).existsInCache(TimeAmount.milliseconds(500L))) {
      GenerateRebelAction.conditionalGenerate(module);
    }
    RemoteXML.getInstance(module).enableRemoting();
    IntellijFileEventProcessorManager.getInstance().createProcessor(module);
  }

  public void disableJRebel() {
    // The facet is deleted last because deleteRemoting skips RemoteXML.delete when no facet
    // exists; any exception stops the remaining steps and is only logged.
    try {
      RebelXML.getInstance(module).delete();
      deleteRemoting();
      JRebelFacetAction.deleteFacet(module);
    } catch (Exception e) {
      log.error(e);
    }
  }

  public void generateRemoteXml() {
    // Generation runs synchronously inside an IntelliJ write action, which grants the write access
    // that model changes need.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        RemoteXML.getInstance(module).generate();
      }
    });
  }
}
