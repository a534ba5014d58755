/*
 * Collects file changes for one module and pushes them to remote servers. The constructor finds
 * the module root, registers a buffered autosync trigger with the compiler listener, and gives a
 * file handler to the file event processor. Each accepted file event becomes a root-relative
 * action in the shared ActionList and reschedules the trigger. When the trigger fires and the
 * facet is ready with sync-on-build on, synchronize drains the list under its lock and schedules a
 * sync with RemoteServers, which calls SyncResultManager when finished. After dispose, both event
 * intake and synchronize do nothing.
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
import com.talnolio.jrebel.remoting.SyncOperationSettings;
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
   * Passed as the autosync TriggerBuffer's time amount: 2200 ms on macOS, 1000 ms on other
   * systems.
   */
  private static final int AUTOSYNC_BUFFER_TIME_IN_MILLISECONDS = SystemUtils.IS_OS_MAC ? 2200 : 1000;
  private static final Log log = Log.getInstance(RemotingEngine.class);
  private final Module module;
  private final ActionList actions;
  private final AtomicBoolean disposed = new AtomicBoolean();
  private final TriggerBuffer<?> autosyncTrigger;
  private File moduleRootAsFile;
  private FileHandler fileListenerHandler;
  /**
   * Lets the first synchronize call go ahead even when nothing is queued; that call clears it.
   */
  private volatile boolean firstTime = true;
  /**
   * Read once at class load, default false; when true and the module has a JRebel facet,
   * isListenerInitialized reports false whatever the background-task state is.
   */
  private static final boolean REMOTE_REINIT_ON_SYNC_FLAG = JRebelConfiguration.getDefault().getBoolean("rebel.intellij.remote.reinit_on_sync", false);

  static {
    log.info("Property rebel.intellij.remote.reinit_on_sync = " + REMOTE_REINIT_ON_SYNC_FLAG);
  }

  public RemotingEngine(@NotNull Module module) {
    log.debug("Starting RemotingEngine for module: " + module.getModuleFilePath());
    this.module = module;
    actions = ActionList.create(module);
    autosyncTrigger = createAutosyncDelayTrigger();
    // Registration happens before the try, so the trigger is registered even if the root lookup
    // below fails.
    RemotingCompilerListener.getInstance(module.getProject()).registerAutosync(autosyncTrigger);

    // Failures here are only logged: moduleRootAsFile and fileListenerHandler may stay null, and
    // without a built remote module no processor is created, so no file events reach this engine.
    try {
      VirtualFile moduleRoot = findModuleRootFolder(module);
      moduleRootAsFile = VfsUtil.virtualToIoFile(moduleRoot);
      fileListenerHandler = createFileHandler();

      IntellijRemoteModule project = IntellijRemoteModule.build(module);
      if (project == null) {
        log.warn("Project not ready for remoting:" + module.getModuleFilePath());
      } else {
        FileEventProcessorManager.getInstance().createProcessor(module, project.getConf(), fileListenerHandler);
      }
    } catch (Exception e) {
      log.error("Could not make RemotingEngine for module " + module, e);
    }
  }

  public boolean isListenerInitialized() {
    JRebelFacet jrebelFacet = JRebelFacet.getInstance(module);
    if (jrebelFacet != null && REMOTE_REINIT_ON_SYNC_FLAG) {
      return false;
    } else {
      return FileEventProcessorManager.getInstance().isBackgroundTasksInitialized();
    }
  }

  private TriggerBuffer<Object> createAutosyncDelayTrigger() {
    return new TriggerBuffer<>(new TriggerAction<Object>() {
      @Override
      public void onTrigger(Collection<Object> data) {
        JRebelFacet facet = JRebelFacet.getInstance(module);

        // Returns silently when there is no facet, the facet is not ready, or sync-on-build is
        // off; queued actions stay for a later sync.
        if (facet == null || !facet.isReadyToRemote() || !isSyncOnBuildEnabled()) {
          return;
        }

        synchronize(false);
      }
    }, TimeAmount.milliseconds(AUTOSYNC_BUFFER_TIME_IN_MILLISECONDS));
  }

  private boolean isSyncOnBuildEnabled() {
    // Only the exact stored string "true" enables it; a missing or any other value counts as off.
    return "true".equals(IdeInstance.getInstance().storage().getString("com.talnolio.jrebel.intellij.remoting.syncOnBuildToRemoteServers"));
  }

  @NotNull
  private VirtualFile findModuleRootFolder(@NotNull Module module) {
    log.debug("Module:" + module);
    final VirtualFile moduleFile = module.getModuleFile();
    log.debug("VirtualFile:" + moduleFile);
    VirtualFile root = moduleFile.getParent();
    log.debug("Root:" + root);
    // A module file kept in a .idea directory maps to the directory above it, e.g. /p/.idea/m.iml
    // gives root /p.
    if (".idea".equals(root.getName())) {
      root = root.getParent();
    }
    return root;
  }

  private FileHandler createFileHandler() {
    return new FileHandler() {
      @Override
      public void provide(ActionPair pair) {
        // Events that arrive after dispose are dropped.
        if (!disposed.get()) {
          boolean hasAddedAction = false;
          try {
            // The same lock guards clearActions, getActions and popActions, so queuing cannot
            // interleave with draining.
            synchronized (actions) {
              // Only regular files and paths that no longer exist (deletes) are queued; existing
              // directories fail this check.
              if (pair.getFile().isFile() || !pair.getFile().exists()) {
                try {
                  Project.FileAction action = getAction(pair.getFile().getCanonicalPath(), pair.getOpType());
                  if (null != action) {
                    actions.addAction(action, pair.getFile().isDirectory());
                    hasAddedAction = true;
                  }
                } catch (IOException e) {
                  log.error(e);
                }
              }
            }
          } finally {
            // Runs outside the lock, and only when an action was queued; an IOException or a null
            // action schedules nothing.
            if (hasAddedAction) {
              autosyncTrigger.scheduleTrigger();
            }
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
      List<Project.FileAction> result = actions.makeListOfActions();
      log.debug("getActions | size: " + result.size());
      return result;
    }
  }

  /**
   * Snapshot and clear happen under one hold of the reentrant lock, so no event can be queued
   * between them and lost.
   */
  private List<Project.FileAction> popActions() {
    synchronized (actions) {
      List<Project.FileAction> result = getActions();
      clearActions();
      return result;
    }
  }

  @Nullable
  private Project.FileAction getAction(@NotNull String path, @NotNull OpType type) {
    try {
      // Example: root /home/u/proj and path /home/u/proj/src/A.java give "src/A.java", then
      // "/src/A.java". For a path outside the root, URI.relativize returns it unchanged, so the
      // absolute path, already starting with "/", is kept.
      String relative = moduleRootAsFile.toURI().relativize(new File(path).toURI()).getPath();
      if (!relative.startsWith("/")) {
        relative = "/" + relative;
      }
      return new Project.FileAction(new FileSource(relative, new File(path)), type);
    } catch (NullPointerException e) {
      PopupManager.getInstance().create(module.getProject()).setShowAlways().setError().setText("Problem with rebel.xml paths, unable to remote.").execute();
      return null;
    }
  }

  protected synchronized void dispose() {
    // compareAndSet makes the teardown run only once even under repeated calls.
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose engine " + module.getName());
      try {
        FileEventProcessorManager.getInstance().dispose();
        RemotingCompilerListener.getInstance(module.getProject()).unregisterAutosync(autosyncTrigger);
        fileListenerHandler = null;
      } catch (Exception e) {
        log.error("Unable to dispose component correctly.");
        log.error(e);
      }
    }
  }

  public synchronized void synchronize(boolean manualSync) {
    if (!isDisposed()) {
      log.debug("Sync begin");

      final SyncResultManager srm = SyncResultManager.getInstance(module.getProject());
      // After the first call an empty queue skips the remote sync but still calls notifyResult, as
      // the scheduled path does when it finishes.
      if (!firstTime && actions.size() == 0) {
        log.info("Nothing to synchronize, returning.");
        srm.notifyResult();
        return;
      } else {
        firstTime = false;
      }

      synchronize(srm, manualSync);
    }
  }

  private boolean isDisposed() {
    return disposed.get();
  }

  private void synchronize(final SyncResultManager syncResultManager, boolean manualSync) {
    log.debug("Synchronization begin for " + module.getName() + " | filechanges: " + actions.size());
    // The remote module configuration is rebuilt on every sync; if it cannot be built, the user is
    // told and the queued actions are left in place.
    IntellijRemoteModule remoteModule = IntellijRemoteModule.build(module);

    if (remoteModule == null) {
      handleSyncFail(syncResultManager, module.getName() + " synchronization failed", "Module has not been correctly configured for synchronization with" + " remote server");
      return;
    }

    // Drains the queue into this sync; events arriving from here on are queued for the next one.
    remoteModule.addAllFilesForSync(popActions());

    RemoteServers.getInstance().scheduleSync(remoteModule, new SyncOperation.Listener() {
      public void finished() {
        syncResultManager.notifyResult();
      }
    }, new SyncOperationSettings().setManualSync(manualSync).setSyncOnBuild(isSyncOnBuildEnabled()));
  }

  /**
   * The failure path also calls notifyResult, so the result manager is signalled whether the sync
   * was scheduled or not.
   */
  private void handleSyncFail(SyncResultManager syncResultManager, String title, String body) {
    new IdeaBalloon(title, body, Level.ERROR, false).setProject(module.getProject()).show();
    syncResultManager.notifyResult();
  }
}
