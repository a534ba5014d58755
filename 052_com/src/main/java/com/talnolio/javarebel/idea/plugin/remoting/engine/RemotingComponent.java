/*
 * Per-module component that owns a RemotingEngineProvider. When the module's JRebel facet has
 * remote server support enabled at construction, it schedules a background reinit through a
 * TriggerBuffer. synchronize rereads the facet, reports failures to SyncResultManager and throws
 * when the facet is missing or not ready; otherwise it delegates to the engine. reinit runs under
 * the component's lock and logs, instead of throwing, when the engine can't be started.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.JRebelFacetMissing;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingEngineCantBeStartedException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.io.File;
import java.util.Collection;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemotingComponent implements ModuleComponent {

  // in milliseconds
  private static final int REINIT_BUFFER_IN_MILLISECONDSE = SystemUtils.IS_OS_MAC ? 2200 : 1000;

  private static final Log log = Log.getInstance(RemotingComponent.class);

  private final TriggerBuffer<File> reinitBuffer;

  private final Module module;
  private JRebelFacet facet;
  private RemotingEngineProvider engine;

  public RemotingComponent(Module module) {
    this.module = module;
    this.reinitBuffer = new TriggerBuffer<File>(reinitTriggerAction(),
                                                REINIT_BUFFER_IN_MILLISECONDSE);
    this.engine = new RemotingEngineProvider(module);
    this.facet = JRebelFacet.getInstance(module);
    // The facet is null when the module has no JRebel facet, and then no engine start is
    // scheduled.
    if (facet != null && facet.isRemoteServerSupportEnabled()) {
      // start the remoting engine in the background
      reinitAsync();
    }
  }
  

  /**
   * @throws JRebelFacetMissing
   * @throws RemotingIllegalStateException
   * @throws Exception
   */
  public void synchronize() throws Exception {
    // Read again on every call, so facet changes made after construction are seen here.
    facet = JRebelFacet.getInstance(module);
    final SyncResultManager srm = SyncResultManager.getInstance(getModule().getProject());
    if (facet == null) {
      srm.notifyResult(SyncResultManager.RESULT_NOT_REMOTING, module);
      throw new JRebelFacetMissing("JRebel facet must be added to enable remote server support.");
    }

    if (!facet.isReadyToRemote()) {
      srm.notifyResult(SyncResultManager.RESULT_FAIL, module);
      throw new RemotingIllegalStateException("Configure remote server from JRebel facet");
    }
    engine.getEngine().synchronize();
  }

  public Module getModule() {
    return module;
  }

  public void projectOpened() {
  }

  public void projectClosed() {

  }

  public void moduleAdded() {

  }

  public void initComponent() {
  }

  public void disposeComponent() {
    // Fields are nulled here, so synchronize and reinit must not run after disposal.
    engine.dispose();
    engine = null;
    facet = null;
    reinitBuffer.halt();
  }

  private void reinit() {
    synchronized (this) {
      this.engine.reinit();
      try {
        // The result is discarded. A RemotingEngineCantBeStartedException is logged at info level
        // rather than propagated to the trigger.
        this.engine.getEngine();
      } catch (RemotingEngineCantBeStartedException e) {
        log.info(e.getMessage());
      }
    }
  }

  @NotNull
  public String getComponentName() {
    return "remoting";
  }

  public void reinitAsync() {
    // Null is passed as data; the trigger action ignores its collection.
    reinitBuffer.scheduleTrigger(null);
  }

  private TriggerAction<File> reinitTriggerAction() {
    return new TriggerAction<File>() {
      @Override
      public void onTrigger(Collection<File> data) {
        // The collected data is ignored, and each firing performs one full reinit.
        reinit();
      }
    };
  }

}
