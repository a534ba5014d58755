/*
 * Collects file changes under one module's root into a shared action list and pushes them to
 * remote servers. The constructor registers a buffered trigger with the compiler listener and
 * hands a file handler to the file event processor manager. Each accepted file event becomes an
 * action with a root-relative path and schedules the trigger; after the buffer delay the trigger
 * calls synchronize if the facet is ready and sync-on-build is enabled. synchronize drains the
 * action list under its lock, schedules a remote sync and reports completion to the project's
 * SyncResultManager, while dispose stops further events and runs its body at most once.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModule;
import com.talnolio.javarebel.idea.plugin.remoting.actions.ActionList;
import com.talnolio.javarebel.idea.plugin.remoting.fs.FileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;

public class RemotingEngine {

  /**
   * Delay the autosync trigger waits before firing, so a burst of file events from one build
   * produces one sync: 2200 ms on macOS, 1000 ms elsewhere.
   */
  public static final int AUTOSYNC_BUFFER_TIME_IN_MILLISECONDS = (SystemUtils.IS_OS_MAC ? 2200 : 1000);

  private static final Log log = Log.getInstance(RemotingEngine.class);

  private final Module module;
  private final File moduleRootAsFile;
  private final ActionList actions;
  /**
   * Set only by dispose; the file handler and synchronize check it, so events arriving after
   * disposal are dropped.
   */
  private final AtomicBoolean disposed = new AtomicBoolean();
  private final TriggerBuffer<?> autosyncTrigger;

  private FileHandler fileListenerHandler;
  /**
   * True until the first synchronize call; that first call syncs even with no recorded actions,
   * while later calls return early when the list is empty.
   */
  private volatile boolean firstTime = true;

  /**
   * Read once at class load, default false; when true, isListenerInitialized reports false for any
   * module that has a JRebel facet.
   */
  private static final boolean REMOTE_REINIT_ON_SYNC_FLAG = JRebelConfiguration.getDefault().getBoolean("rebel.intellij.remote.reinit_on_sync", false);
  static {
    log.info("Property rebel.intellij.remote.reinit_on_sync = " + REMOTE_REINIT_ON_SYNC_FLAG);
  }

  public RemotingEngine(@NotNull final Module module) {
    log.debug("Starting RemotingEngine for module: " + module.getModuleFilePath());
    this.module = module;
    this.actions = ActionList.create(module);
    this.autosyncTrigger = createAutosyncDelayTrigger();
    // The same trigger instance is unregistered in dispose, so the field must keep this reference.
    RemotingCompilerListener.getInstance(module.getProject()).registerAutosync(autosyncTrigger);

    // The root is resolved before the handler exists because getAction relativizes every event
    // path against moduleRootAsFile.
    VirtualFile moduleRoot = findModuleRootFolder(module);
    this.moduleRootAsFile = VfsUtil.virtualToIoFile(moduleRoot);

    // Failures here are logged, not rethrown, so the engine is still constructed but may receive
    // no file events.
    try {
      fileListenerHandler = createFileHandler();
      final IntellijRemoteModule project = IntellijRemoteModule.build(module);
      // build returns null when the module is not configured for remoting; then no processor is
      // created for it.
      if (project == null) {
        log.warn("Project not ready for remoting:" + module.getModuleFilePath());
      } else {
        FileEventProcessorManager.getInstance().createProcessor(module, project.getConf(), fileListenerHandler);
      }
    }
    catch (Exception e) {
      log.error("Could not make RemotingEngine for module " + module, e);
    }
  }

  public boolean isListenerInitialized() {
    final JRebelFacet jrebelFacet = JRebelFacet.getInstance(module);

    // True only when the manager's background tasks are initialized and the reinit flag does not
    // apply; with the flag on and a facet present it is always false, so
    // RemotingEngineProvider.getEngine(true) rebuilds the engine on every call.
    return !((jrebelFacet != null) && REMOTE_REINIT_ON_SYNC_FLAG) && FileEventProcessorManager.getInstance().isBackgroundTasksInitialized();

  }

  private TriggerBuffer<Object> createAutosyncDelayTrigger() {
    return new TriggerBuffer<Object>(new TriggerAction<Object>() {
      @Override
      public void onTrigger(Collection<Object> data) {
        final JRebelFacet facet = JRebelFacet.getInstance(module);
        // The collected trigger data is ignored; firing only signals that the buffer delay has
        // elapsed.
        if (facet != null && facet.isReadyToRemote() && isSyncOnBuildEnabled()) {
          synchronize();
        }
      }
    }, TimeAmount.milliseconds(AUTOSYNC_BUFFER_TIME_IN_MILLISECONDS));
  }

  private boolean isSyncOnBuildEnabled() {
    // Only the exact string "true" enables it; a missing value or any other text leaves it off.
    return "true".equals(IdeInstance.getInstance().storage().getString("com.talnolio.jrebel.intellij.remoting.syncOnBuildToRemoteServers"));
  }

  @NotNull
  private VirtualFile findModuleRootFolder(@NotNull Module module) {
    log.debug("Module:" + module);
    VirtualFile file = module.getModuleFile();
    log.debug("VirtualFile:" + file);
    VirtualFile moduleRoot = file.getParent();
    log.debug("Root:" + moduleRoot);
    // A module file stored in a .idea directory takes the project directory as root, e.g.
    // /work/app/.idea/app.iml gives /work/app.
    if (".idea".equals(moduleRoot.getName())) {
      moduleRoot = moduleRoot.getParent();
    }
    return moduleRoot;
  }

  private FileHandler createFileHandler() {
    return new FileHandler() {
      @Override
      public void provide(ActionPair pair) {
        if (disposed.get()) {
          return;
        }
        boolean hasAddedAction = false;
        try {
          // Locking actions serializes additions with popActions, so an event cannot slip in
          // between a snapshot and the clear.
          synchronized (actions) {
            // Regular files and paths that no longer exist (deletions) are recorded; existing
            // directories are skipped.
            if (pair.getFile().isFile() || !pair.getFile().exists()) {
              try {
                final Project.FileAction action = getAction(pair.getFile().getCanonicalPath(), pair.getOpType());
                if (action != null) {
                  actions.addAction(action, pair.getFile().isDirectory());
                  hasAddedAction = true;
                }
              }
              catch (IOException e) {
                log.error(e);
              }
            }
          }
        }
        finally {
          // The trigger is scheduled after the lock is released, and only when an action was
          // actually added.
          if (hasAddedAction) {
            autosyncTrigger.scheduleTrigger();
          }
        }
      }
    };
  }

  private void clearActions() {
    synchronized (actions) {
      log.debug("clear actions");
      actions.clear();
    }
  }

  private List<Project.FileAction> getActions() {
    synchronized (actions) {
      final List<Project.FileAction> list = actions.makeListOfActions();
      log.debug("getActions | size: " + list.size());
      return list;
    }
  }

  /**
   * Snapshot and clear happen in one lock hold, so the list is drained atomically; getActions and
   * clearActions re-enter the same monitor.
   */
  private List<Project.FileAction> popActions() {
    synchronized (actions) {
      final List<Project.FileAction> list = getActions();
      clearActions();
      return list;
    }
  }

  @Nullable
  protected Project.FileAction getAction(@NotNull String path, @NotNull OpType type) {
    try {
      // E.g. root /work/app and file /work/app/src/A.java give src/A.java, which the next step
      // turns into /src/A.java; a file outside the root keeps its absolute path.
      String relativePath = moduleRootAsFile.toURI().relativize(new File(path).toURI()).getPath();

      if (!relativePath.startsWith("/")) {
        relativePath = "/" + relativePath;
      }

      return new Project.FileAction(new FileSource(relativePath, new File(path)), type);
    } catch (NullPointerException e) {
      PopupManager.getInstance().create(module.getProject())
              .setShowAlways()
              .setError()
              .setText("Problem with rebel.xml paths, unable to remote.")
              .execute();
      return null;
    }
  }

  protected synchronized void dispose() {
    // compareAndSet lets only the first call, even among concurrent ones, perform the teardown.
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose engine " + module.getName());
      try {
        // This disposes the shared FileEventProcessorManager instance, not a processor belonging
        // only to this module.
        FileEventProcessorManager.getInstance().dispose();
        RemotingCompilerListener.getInstance(module.getProject()).unregisterAutosync(autosyncTrigger);
        this.fileListenerHandler = null;
      }
      catch (Exception e) {
        log.error("Unable to dispose component correctly.");
        log.error(e);
      }
    }
  }

  public synchronized void synchronize() {
    if (!isDisposed()) {
      log.debug("Sync begin");
      final SyncResultManager syncResultManager = SyncResultManager.getInstance(module.getProject());
      // With nothing to send, the result is still reported so the SyncResultManager count advances
      // for this module.
      if (!firstTime && actions.size() == 0) {
        log.info("Nothing to synchronize, returning.");
        syncResultManager.notifyResult();
        return;
      }
      firstTime = false;
      synchronize(syncResultManager);
    }
  }

  private boolean isDisposed() {
    return disposed.get();
  }

  private void synchronize(final SyncResultManager syncResultManager) {
    log.debug("Synchronization begin for " + module.getName() + " | filechanges: " + actions.size());
    // The remote module is rebuilt on every sync instead of being kept from the constructor.
    final IntellijRemoteModule remoteModule = IntellijRemoteModule.build(module);
    if (remoteModule == null) {
      // Returning before popActions leaves the pending actions in the list, so a later successful
      // sync still sends them.
      handleSyncFail(syncResultManager, module.getName() + " synchronization failed",
                     "Module has not been correctly configured for synchronization with remote server");
      return;
    }
    remoteModule.addAllFilesForSync(popActions());
    // notifyResult runs when the scheduled sync finishes, not when this method returns.
    RemoteServers.getInstance().scheduleSync(remoteModule, new SyncOperation.Listener() {

      @Override
      public void finished() {
        syncResultManager.notifyResult();
      }
    });
  }

  private void handleSyncFail(SyncResultManager syncResultManager, String title, String body) {
    // The module is counted as done even on failure, so progress still reaches its total.
    new IdeaBalloon(title, body, Level.ERROR, false).setProject(module.getProject()).show();
    syncResultManager.notifyResult();
  }



}
