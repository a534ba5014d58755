/*
 * Collects file changes for one module and pushes them to a remote server. Two
 * FileEventProcessors, one on the module root and one on the project base folder, feed a
 * FileHandler that turns each changed file into a module-relative FileAction in the module's
 * shared ActionList and then schedules the autosync trigger. synchronize, called by that trigger
 * when sync-on-build is on or called directly, hands the work to one executor thread shared by all
 * engines. There the folded actions go either to RemoteServers.scheduleSync or, with the feature
 * flag off, through a Transaction, and the outcome is shown in a balloon and reported to
 * SyncResultManager. isQueued and the engine's monitor keep dispose from running in the middle of
 * a queued sync.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModule;
import com.talnolio.javarebel.idea.plugin.remoting.actions.ActionList;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.remoting.fs.FileEventProcessor;
import com.talnolio.javarebel.idea.plugin.remoting.fs.FileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.settings.Constants;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.remoting.AddFileResult;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServer;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class RemotingEngine {

  /**
   * Delay handed to the autosync TriggerBuffer: 2200 ms on macOS, 1000 ms elsewhere.
   */
  public static final int AUTOSYNC_BUFFER_TIME_IN_MILLISECONDS =
      SystemUtils.IS_OS_MAC==true?2200:1000;


  /**
   * Static single-thread executor, so the queued syncs and deferred disposals of every engine run
   * one at a time, in the order they were submitted.
   */
  private static final Executor executor = Executors.newSingleThreadExecutor();
  private final Log log;
  private final TransactionStatusListener transactionStatusListener;
  private final Module module;
  private final File moduleRootAsFile;
  private final ActionList actions;
  private final FileEventProcessor moduleLevelProcessor;
  private final FileEventProcessor projectLevelProcessor;
  private final AtomicBoolean disposed;
  private final TriggerBuffer<?> autosyncTrigger;
  private FileHandler fileListenerHandler;
  /**
   * Set by synchronize before it submits work and cleared in that task's finally; while it is
   * true, further synchronize calls report 2 and return, and dispose is deferred to the executor.
   */
  private volatile boolean isQueued;
  /**
   * True at start and again after a RemotingException, which lets synchronize run even when the
   * list is empty.
   */
  private volatile boolean firstTime;

  public RemotingEngine(@NotNull Module module) {

    isQueued = false;
    firstTime = true;
    disposed = new AtomicBoolean();
    this.module = module;
    this.log = Log.getInstance("Remoting:" + this.module.getName());

    this.transactionStatusListener = new TransactionStatusListener();

    // create clears the module's shared list, so actions left by an earlier engine for this module
    // are dropped.
    this.actions = ActionList.create(module);
    this.autosyncTrigger = createAutosyncDelayTrigger();
    RemotingCompilerListener.getInstance(module.getProject())
        .registerAutosync(autosyncTrigger);

    FileEventProcessor moduleProcessor = null;
    FileEventProcessor projectProcessor = null;
    // These two calls sit outside the try, so their failures leave the constructor;
    // RemotingEngineProvider catches them and keeps a null engine.
    VirtualFile moduleRoot = findModuleRootFolder(module);
    moduleRootAsFile = VfsUtil.virtualToIoFile(moduleRoot);
    try {
      fileListenerHandler = createFileHandler();

      moduleProcessor =
          FileEventProcessorManager.getInstance().createProcessorForFolder(
              module, moduleRoot.getCanonicalPath());
      moduleProcessor.registerModuleForXmlChanges(module);
      moduleProcessor.addHandler(fileListenerHandler);

      projectProcessor =
          FileEventProcessorManager.getInstance().createProcessorForFolder(
              module, module.getProject().getBaseDir().getCanonicalPath());
      projectProcessor.addHandler(fileListenerHandler);

    } catch (Exception e) {
      if (moduleProcessor != null) {
        moduleProcessor.dispose();
        moduleProcessor = null;
      }
      if (projectProcessor != null) {
        projectProcessor.dispose();
        projectProcessor = null;
      }
      log.error("Could not make RemotingEngine for module " + module
          + ", see exception below");
      log.error(e);
    }
    projectLevelProcessor = projectProcessor;
    moduleLevelProcessor = moduleProcessor;
  }

  /**
   * With scan-all-files on this is false whatever the processors' state, so the provider's
   * getEngine(true) rebuilds the engine on each call and synchronizeRemote10 shows only the short
   * balloon.
   */
  public boolean isListenerInitialized() {
    JRebelFacet jrebelFacet = JRebelFacet.getInstance(module);
    if (jrebelFacet != null && jrebelFacet.getConfigurationProxy().isScanAllFiles()) {
      return false;
    } else {
      return moduleLevelProcessor.isBackgroundTaskInitializedSuccessfuly()
          && projectLevelProcessor.isBackgroundTaskInitializedSuccessfuly();
    }
  }

  private TriggerBuffer<Object> createAutosyncDelayTrigger() {
    return new TriggerBuffer<Object>(new TriggerAction<Object>() {
      @Override
      public void onTrigger(Collection<Object> data) {
        JRebelFacet facet = JRebelFacet.getInstance(module);
        // The exception is dropped because synchronize has already shown its warning balloon
        // before throwing it.
        if (facet != null && isSyncOnBuildEnabled(facet)) {
          try {
            synchronize();
          } catch (NothingToSynchronizeException ignore) {
          }
        }
      }

    }, TimeAmount.milliseconds(AUTOSYNC_BUFFER_TIME_IN_MILLISECONDS));
  }

  /**
   * With the feature flag off, the facet's autosync setting decides; with it on, the stored string
   * must be exactly "true", and a missing value gives false.
   */
  private boolean isSyncOnBuildEnabled(JRebelFacet facet) {
    if (Constants.FEATURE_FLAG_ENABLED == false) {
      if (facet.getConfigurationProxy().isAutosync()) {
        return true;
      }
    } else {
      if ("true".equals(IdeStorage.getInstanceStorage().getString("com.talnolio.jrebel.intellij.remoting.syncOnBuildToRemoteServers"))) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private VirtualFile findModuleRootFolder(@NotNull Module module) {
    // If the module file sits in a .idea folder, the folder above it is the root, e.g.
    // /p/.idea/m.iml gives /p.
    VirtualFile root = module.getModuleFile().getParent();
    if (".idea".equals(root.getName())) {
      root = root.getParent();
    }
    VirtualFile file = root;
    if (file == null) {
      throw new IllegalStateException(String.format(
          "@NotNull method %s.%s must not return null",
          "com/talnolio/javarebel/idea/plugin/remoting/engine/RemotingEngine",
          "findModuleRootFolder"));
    } else {
      return file;
    }
  }

  private FileHandler createFileHandler() {
    return new FileHandler() {
      @Override
      public void provide(Collection<ActionPair> actionPairs) {
        // Events after disposal are ignored, as are null pairs, null files and directories, so
        // addAction is only ever given false here.
        if (disposed.get() == false) {
          boolean hasAddedAction = false;
          try {
            // Held across the whole batch on the same monitor that ActionList's own methods use,
            // so a sync's getActions and clearActions never see half of a batch.
            synchronized (actions) {
              for (ActionPair pair : actionPairs) {

                if (pair != null) {
                  if (pair.getFile() != null) {
                    if (pair.getFile().isDirectory() == false) {
                      try {
                        Project.FileAction action =
                            getAction(pair.getFile().getCanonicalPath(),
                                pair.getOpType());
                        if (action != null) {
                          actions.addAction(action, pair.getFile()
                              .isDirectory());
                          hasAddedAction = true;
                        }
                      } catch (IOException e) {
                        // A file whose canonical path can't be read is skipped, and the rest of
                        // the batch still goes in.
                        log.error(e);
                      }
                    }
                  }
                }
              }
            }
          } finally {
            // In finally, so actions added before an unchecked exception still start the autosync
            // delay.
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
   * For example, root /w/mod and path /w/mod/src/A.java give /src/A.java. URI.relativize leaves a
   * path outside the root unchanged, so it keeps its absolute form, such as /w/other/B.java. A
   * NullPointerException here shows an error popup and returns null, which the file handler skips.
   */
  @Nullable
  protected Project.FileAction getAction(@NotNull String path,
      @NotNull OpType type) {
    // Convert the file path to a path relative to the module root
    try {
      String relative =
          moduleRootAsFile.toURI().relativize(new File(path).toURI())
              .getPath();
      if (!relative.startsWith("/")) {
        relative = "/" + relative;
      }
      return new Project.FileAction(new FileSource(relative, new File(path)),
          type);
    } catch (NullPointerException e) {
      PopupManager.getInstance().create(module.getProject()).setShowAlways()
          .setError().setText("Problem with rebel.xml paths, unable to remote.")
          .execute();
      return null;
    }
  }

  /**
   * When a sync is queued, disposal is submitted to the shared executor, so it runs after that
   * sync on the same thread.
   */
  protected void dispose() {
    if (disposed.get() == false)
      if (isQueued == false) {
        disposeNow();
      } else {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            disposeNow();
          }
        });
      }
  }

  private synchronized void disposeNow() {
    // compareAndSet makes the body run once, even if dispose is called again while a deferred
    // disposal is pending.
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose engine " + module.getName());
      try {
        if (projectLevelProcessor != null) {
          projectLevelProcessor.dispose();
        }
        if (moduleLevelProcessor != null) {
          moduleLevelProcessor.dispose();
        }
        RemotingCompilerListener.getInstance(module.getProject())
            .unregisterAutosync(autosyncTrigger);
        fileListenerHandler = null;
      } catch (Exception e) {
        log.error("Unable to dispose component correctly.");
        log.error(e);
      }
    }
  }

  public synchronized void synchronize() throws NothingToSynchronizeException {
    if (isDisposed() == false) {
      log.debug("Sync begin");
      final SyncResultManager srm =
          SyncResultManager.getInstance(module.getProject());
      // Uses the raw list size, so duplicates count; after the first call an empty list shows a
      // warning, reports 2 and throws instead of queuing.
      if ((firstTime == false) && actions.size() == 0) {
        srm.notifyResult(2, module);
        new IdeaBalloon("Module synchronization ignored",
            module.getName() + " - Nothing to synchronize", Level.WARNING, true)
            .setProject(module.getProject()).show();
        throw new NothingToSynchronizeException();
      }
      firstTime = false;

      // At most one sync per engine waits on the executor; a second request reports 2 and returns
      // without error.
      if (isQueued) {
        srm.notifyResult(2, module);
        log.debug("Already queued, returning.");
        return;
      }
      isQueued = true;
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // Holds the engine's monitor, the same one synchronize and disposeNow use, so disposal
          // can't run during the upload; an engine disposed while queued skips the work.
          synchronized (RemotingEngine.this) {
            if (isDisposed()) {
              log.debug("Can't synchronize - RemotingEngine disposed.");
              return;
            }
            try {
              try {
                srm.setFocusedModule(module);
              } catch (Exception e) {
                RemotingComponent component =
                    module.getComponent(RemotingComponent.class);
                component.reinitAsync();
                srm.notifyResult(1, module);
                return;
              }
              synchronize(srm);
            } finally {
              isQueued = false;
            }
          }
        }
      });
    }
  }

  private boolean isDisposed() {
    return disposed.get();
  }

  private void synchronize(final SyncResultManager syncResultManager) {
    log.debug("Synchronization begin for " + module.getName()
        + " | filechanges: " + actions.size());
    IntellijRemoteModule remoteModule = IntellijRemoteModule.build(module);
    if (remoteModule == null) {
      handleSyncFail(
          syncResultManager,
          module.getName() + " synchronization failed",
          "Module has not been correctly configured for synchronization with remote server");
      return;
    }

    if (Constants.FEATURE_FLAG_ENABLED) {
      // Getting and clearing under one lock keeps an event that arrives in between from being
      // cleared without ever being sent.
      synchronized (actions) {
        remoteModule.addAllFilesForSync(getActions());
        clearActions();
      }
      // The upload runs asynchronously, and its result is reported from the listener's finished
      // callback, not from this method.
      final SyncOperation syncOperation = RemoteServers.getInstance().scheduleSync(remoteModule);
      syncOperation.addListener(new SyncOperation.Listener() {

        @Override
        public void finished() {
          List<RemoteServer> failedServers = syncOperation.getFailedServers();
          if (failedServers.isEmpty()) {
            handleSyncSuccess(SyncResultManager.getInstance(module.getProject()), "Synchronized files to server", 
                module.getName());
          } else {
            StringBuilder failedServersText = new StringBuilder();
            // A single failed server is shown by name alone; with several, each name is followed
            // by <br/>.
            if (failedServers.size() == 1) {
              failedServersText.append(failedServers.get(0).getServerConf().getNameOrUrl());
            } else {
              for (RemoteServer server : failedServers) {
                failedServersText.append(server.getServerConf().getNameOrUrl()).append("<br/>");
              }
            }
            handleSyncFail(SyncResultManager.getInstance(module.getProject()), "Syncronization of " + module.getName() + " failed to following server(s):",
                failedServersText.toString());
          }
        }
      });

    } else {
      synchronizeRemote10(syncResultManager, remoteModule);
    }
  }

  private void synchronizeRemote10(final SyncResultManager syncResultManager, IntellijRemoteModule remoteModule) {
    Transaction transaction = new Transaction(remoteModule, null);
    transaction.addListener(transactionStatusListener);
    
    String urlText = "URL missing";
    RemoteServerConfiguration remoteServer = remoteModule.getSingleRemoteServer();
    if (remoteServer.getUrl() != null) {
      urlText = remoteServer.getUrl().toString();
    }

    try {
      transaction.begin();
      synchronized (actions) {
        StringBuilder buffer = new StringBuilder();

        int sizeOfActionsList = 0;
        for (Project.FileAction action : getActions()) {
          AddFileResult result = transaction.addFile(action.src,
              action.opType);
          // Only files the transaction accepts with OK are counted and listed; the rest are still
          // cleared with everything else below.
          if (AddFileResult.OK.equals(result)) {
            buffer.append("\n");
            buffer.append(action.src.getPath());
            sizeOfActionsList++;
          }
        }
        
        log.debug("number of actions in transaction: " + sizeOfActionsList);
        
        // Actions are cleared only after uploadAndCommit returns, so when it throws they stay for
        // the next attempt.
        transaction.uploadAndCommit();
        clearActions();

        // The detailed balloon needs initialised listeners and at least one file; one accepted
        // file gives "Synchronized 1 file: " followed by a newline and its path.
        if (isListenerInitialized() && sizeOfActionsList>0) {
          handleSyncSuccess(syncResultManager, module.getName()
              + " synchronized with " + urlText, "Synchronized "
              + sizeOfActionsList + " file"
              + (sizeOfActionsList != 1 ? "s" : "") + ": " + buffer.toString()
          );
        } else {
          handleSyncSuccess(syncResultManager, module.getName()
              + " synchronized with " + urlText, "Synchronized files to server");
        }

      }
    } catch (RemotingException re) {
      log.debug(re);

      if (re.shouldShowUpgradeWarning()) {
        RemotingNotifier.showRemoteServerOutOfDateError(urlText);
      }
      // Resetting firstTime lets the next synchronize retry even if no new changes arrive.
      firstTime = true;
      handleSyncFail(syncResultManager, module.getName()
          + " synchronization failed with " + urlText, re.getMessage());
    } catch (InterruptedException e) {
      log.error(e);
      handleSyncFail(syncResultManager, module.getName()
          + " synchronization failed with " + urlText, e.getMessage());
    } catch (Exception e) {
      log.debug(e);
      handleSyncFail(syncResultManager, module.getName()
          + " synchronization failed with " + urlText, e.getMessage());
    }
  }

  /**
   * Success reports code 0; handleSyncFail reports 1, and the skip paths in synchronize report 2.
   */
  private void handleSyncSuccess(SyncResultManager syncResultManager, String title, String body) {
    new IdeaBalloon(title, body, Level.INFO, true).setProject(module.getProject()).show();
    syncResultManager.notifyResult(0, module);
  }

  private void handleSyncFail(SyncResultManager syncResultManager, String title, String body) {
    new IdeaBalloon(title, body, Level.ERROR, true).setProject(module.getProject()).show();
    syncResultManager.notifyResult(1, module);
  }
}
