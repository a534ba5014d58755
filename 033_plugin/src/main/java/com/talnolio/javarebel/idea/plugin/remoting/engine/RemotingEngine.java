/*
 * Collects file changes under a module and its IDE project base directory and uploads them to the
 * remote server of the module's remote project. Two FileEventProcessors feed one FileHandler. The
 * handler turns each changed file into a RebelAction through getAction, stores it in the
 * ActionList and schedules the autosync trigger, which calls synchronize when autosync is enabled.
 * synchronize queues at most one job at a time on a static single-thread executor. That job opens
 * a Transaction, adds the stored actions, commits, clears the list and reports a result to
 * SyncResultManager. dispose stops listening, or waits behind a queued job first.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.notifications.EventLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.actions.ActionList;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.remoting.fs.FileEventProcessor;
import com.talnolio.javarebel.idea.plugin.remoting.fs.FileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.AddFileResult;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServer;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class RemotingEngine {

  /**
   * Delay given to the autosync TriggerBuffer: 2200 ms on macOS and 1000 ms on other systems.
   */
  public static final int AUTOSYNC_BUFFER_TIME_IN_MILLISECONDS = SystemUtils.IS_OS_MAC ? 2200 : 1000;

  /**
   * Static, so every engine shares it: synchronization jobs and deferred disposals of all modules
   * run one at a time, in submission order.
   */
  private final static Executor executor = Executors.newSingleThreadExecutor();
  private final Log log;
  private final Project project;

  private final TransactionStatusListener transactionStatusListener;

  private final Module module;
  private final File moduleRootAsFile;

  private final ActionList actions;
  private final FileEventProcessor moduleLevelProcessor;
  private final FileEventProcessor projectLevelProcessor;

  /**
   * Set once by disposeNow; the file handler, synchronize and the queued job check it so that no
   * work starts after disposal.
   */
  private final AtomicBoolean disposed = new AtomicBoolean();

  private final TriggerBuffer<?> autosyncTrigger;
  private FileHandler fileListenerHandler;

  /**
   * True from the moment a job is submitted until that job finishes. It keeps at most one
   * synchronization pending per engine and makes dispose wait behind that job.
   */
  private volatile boolean isQueued = false;
  /**
   * Lets the first synchronize run even with no recorded changes; it is set back to true after a
   * RemotingException so the next attempt is not skipped.
   */
  private volatile boolean firstTime = true;

  /**
   * If any watcher step throws, whichever processor was already made is disposed and both
   * processor fields end up null. The error is only logged, so construction still completes.
   */
  public RemotingEngine(@NotNull final Project project, @NotNull final Module module) {
    this.project = project;
    this.module = module;
    this.log = Log.getInstance("Remoting:" + module.getName());
    this.transactionStatusListener = new TransactionStatusListener();
    this.actions = ActionList.create(module);

    this.autosyncTrigger = createAutosyncDelayTrigger();
    RemotingCompilerListener.getInstance(module.getProject()).registerAutosync(autosyncTrigger);

    FileEventProcessor _moduleLevelProcessor = null;
    FileEventProcessor _projectLevelProcessor = null;

    final VirtualFile moduleRoot = findModuleRootFolder(module);
    moduleRootAsFile = VfsUtil.virtualToIoFile(moduleRoot);

    try {
      fileListenerHandler = createFileHandler();

      _moduleLevelProcessor = FileEventProcessorManager.getInstance().createProcessorForFolder(module, moduleRoot.getCanonicalPath());
      _moduleLevelProcessor.registerModuleForXmlChanges(module);
      _moduleLevelProcessor.addHandler(fileListenerHandler);

      // The second processor is created for the IDE project's base directory and feeds the same
      // handler as the module-level one.
      _projectLevelProcessor = FileEventProcessorManager.getInstance().createProcessorForFolder(module, module.getProject().getBaseDir().getCanonicalPath());
      _projectLevelProcessor.addHandler(fileListenerHandler);
    } catch (Exception e) {
      if (_moduleLevelProcessor != null) {
        _moduleLevelProcessor.dispose();
        _moduleLevelProcessor = null;
      }
      if (_projectLevelProcessor != null) {
        _projectLevelProcessor.dispose();
        _projectLevelProcessor = null;
      }
      log.error("Could not make RemotingEngine for module " + module + ", see exception below");
      log.error(e);
    }

    this.projectLevelProcessor = _projectLevelProcessor;
    this.moduleLevelProcessor = _moduleLevelProcessor;
  }

  /**
   * Returns false whenever the facet's scan-all-files option is on; otherwise it returns true only
   * when both processors started their background tasks. A false result makes the provider rebuild
   * the engine and makes synchronize log the short message.
   */
  public boolean isListenerInitialized() {
    JRebelFacet jrebelFacet = JRebelFacet.getInstance(module);
    if (jrebelFacet != null && jrebelFacet.getConfigurationProxy().isScanAllFiles()) {
      return false;
    }
    else {
      return moduleLevelProcessor.isBackgroundTaskInitializedSuccessfuly() && projectLevelProcessor.isBackgroundTaskInitializedSuccessfuly();
    }
  }

  private TriggerBuffer<Object> createAutosyncDelayTrigger() {
    return new TriggerBuffer<Object>(new TriggerAction<Object>() {
      // Runs when the buffered trigger fires. An empty action list throws
      // NothingToSynchronizeException, which is swallowed here so that an empty autosync counts as
      // no failure.
      public void onTrigger(Collection<Object> data) {
        final JRebelFacet facet = JRebelFacet.getInstance(module);
        if (facet != null && facet.getConfigurationProxy().isAutosync()) {
          try {
            synchronize();
          } catch (NothingToSynchronizeException ignore) { }
        }
      }
    }, TimeAmount.milliseconds(AUTOSYNC_BUFFER_TIME_IN_MILLISECONDS));
  }

  @NotNull
  private VirtualFile findModuleRootFolder(@NotNull Module module) {
    // Example: a module file at /work/app/.idea/app.iml gives .idea, which is replaced by
    // /work/app; a module file at /work/app/app.iml gives /work/app directly.
    VirtualFile root = module.getModuleFile().getParent();
    if (".idea".equals(root.getName())) {
      root = root.getParent();
    }
    return root;
  }

  private FileHandler createFileHandler() {
    return new FileHandler() {
      public void provide(final Collection<ActionPair> actionPairs) {
        // File events that arrive after disposal are dropped.
        if (!disposed.get()) {

          boolean hasAddedAction = false;

          // The finally block schedules autosync whenever at least one action was stored, even if
          // a later pair threw.
          try {
            // Locks the action list so additions cannot interleave with a running synchronization,
            // which holds the same lock from reading the list until it clears it.
            synchronized (RemotingEngine.this.actions) {
              for (ActionPair pair : actionPairs) {
                // Null pairs, pairs without a file, and directories are skipped. A path that fails
                // to resolve is logged and the loop continues with the next pair.
                if (pair != null && pair.getFile() != null && !pair.getFile().isDirectory()) {
                  try {
                    final RebelAction action = getAction(pair.getFile().getCanonicalPath(), pair.getOpType());
                    if (action != null) {
                      RemotingEngine.this.actions.addAction(action, pair.getFile().isDirectory());
                      hasAddedAction = true;
                    }
                  } catch (IOException e) {
                    log.error(e);
                  }
                }
              }
            }
          } finally {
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

  private Collection<RebelAction> getActions() {
    Collection<RebelAction> result;
    synchronized (actions) {
      result = actions.makeListOfActions();
      log.debug("getActions | size: " + result.size());
    }
    return result;
  }

  @Nullable
  protected RebelAction getAction(@NotNull String path, @NotNull OpType type) {
    String relative;
    try {
      // Example: with the module root /work/app, the path /work/app/src/Foo.class relativizes to
      // src/Foo.class and becomes /src/Foo.class. A path outside the root stays absolute and
      // already starts with a slash.
      relative = moduleRootAsFile.toURI().relativize(new File(path).toURI()).getPath();
      if (!relative.startsWith("/")) {
        relative = "/" + relative;
      }
      final Source fileSource = new FileSource(relative, new File(path));
      // The remote project's configuration maps the source to a RebelFile; a null result means the
      // file is not covered, and no action is made.
      RebelFile file = project.getConf().getRebelFile(fileSource);
      if (file != null) {
        return new RebelAction(file, type);
      }
      return null;
    } catch (NullPointerException npe) {
      // matching failed, paths in sync system and rebel.xml don't match
      PopupManager.getInstance().create(module.getProject()).setShowAlways().setError().setText("Problem with rebel.xml paths, unable to remote.").execute();
      return null;
    }
  }

  /**
   * When a synchronization is queued, disposal is submitted to the same single-thread executor so
   * it runs after that job; otherwise it happens at once.
   */
  protected void dispose() {
    if (!disposed.get()) {

      if (!isQueued) {
        disposeNow();
      } else {
        executor.execute(
            new Runnable() {
              public void run() {
                disposeNow();
              }
            }
        );
      }
    }
  }

  private synchronized void disposeNow() {
    // compareAndSet lets only the first of several calls, direct or queued, perform the cleanup.
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose engine " + module.getName());
      try {
        if (projectLevelProcessor != null) {
          projectLevelProcessor.dispose();
        }

        if (moduleLevelProcessor != null) {
          moduleLevelProcessor.dispose();
        }
        RemotingCompilerListener.getInstance(module.getProject()).unregisterAutosync(autosyncTrigger);
        fileListenerHandler = null;
      } catch (Exception e) {
        log.error("Unable to dispose component correctly.");
        log.error(e);
      }
    }
  }

  /**
   * Both the engine's monitor and the remote project's monitor are held while deciding, so
   * concurrent calls see firstTime and isQueued consistently.
   */
  public synchronized void synchronize() throws NothingToSynchronizeException {
    if (!isDisposed()) {
      synchronized (project) {
        log.debug("Sync begin");

        final SyncResultManager srm = SyncResultManager.getInstance(module.getProject());

        // After the first call, an empty list reports IGNORE and throws instead of queuing a job.
        if (!firstTime && actions.size() == 0) {
          srm.notifyResult(SyncResultManager.RESULT_IGNORE, this.module);
          EventLog.getInstance().warn("Module synchronization ignored", "JRebel remote server support", module.getName() + " - Nothing to synchronize");
          throw new NothingToSynchronizeException();
        }

        firstTime = false;

        // A call made while a job is still pending reports IGNORE and returns, because the pending
        // job reads every stored action when it runs.
        if (!isQueued) { // execute if queue is empty
          isQueued = true;

          executor.execute(
              new Runnable() {
                public void run() {
                  synchronized (project) {
                    // Checked again because dispose may run between submission and execution.
                    if (isDisposed()) {
                      log.debug("Can't synchronize - RemotingEngine disposed.");
                      return;
                    }

                    try {
                      // Any failure while checking the remote server, including the missing URL,
                      // reinitialises the module's RemotingComponent, reports FAIL and skips the
                      // upload.
                      try {
                        srm.setFocusedModule(module);

                        final RemoteServer remoteServer = project.getSingleRemoteServer();

                        if (remoteServer.getUrl() == null) {
                          srm.notifyResult(SyncResultManager.RESULT_FAIL, module);
                          throw new NullPointerException("URL not set");
                        }

                      } catch (Exception e) {
                        RemotingComponent remotingComponent = module.getComponent(RemotingComponent.class);
                        remotingComponent.reinit();
                        srm.notifyResult(SyncResultManager.RESULT_FAIL, module);
                        return;
                      }

                      synchronize(srm);
                    } finally {
                      // Cleared in finally so that every path, including the early returns, lets
                      // the next call queue a job.
                      isQueued = false;
                    }
                  }
                }
              }
          );
        } else {
          srm.notifyResult(SyncResultManager.RESULT_IGNORE, module);
          log.debug("Already queued, returning.");
        }
      }
    }
  }

  private boolean isDisposed() {
    return disposed.get();
  }

  private void synchronize(SyncResultManager syncResultManager) {
    synchronized (project) {
      log.debug("Synchronization begin for " + project.getName() + " | filechanges: " + actions.size());

      final Transaction transaction = new Transaction(project);
      transaction.addListener(transactionStatusListener);

      // Fallback label for the messages when the server has no URL.
      String urlText = "URL missing";
      RemoteServer remoteServer = project.getSingleRemoteServer();
      if (remoteServer.getUrl() != null) {
        urlText = remoteServer.getUrl().toString();
      }

      try {
        // BEGIN
        transaction.begin();

        // The action list stays locked through upload and commit, so the file handler cannot add
        // actions that clearActions would then drop.
        synchronized (actions) {
          StringBuilder buffer = new StringBuilder();
          int sizeOfActionsList = 0;
          for (RebelAction action : getActions()) {
            AddFileResult result = transaction.addFile(action.rebelFile.getSource(), action.opType);
            // Only files that the transaction accepts with OK are counted and listed. For example,
            // two accepted files give "Synchronized 2 files:" followed by their paths, and one
            // file gives "file" without the s.
            if (AddFileResult.OK.equals(result)) {
              buffer.append("\n" + action.rebelFile.getSource().getPath());
              sizeOfActionsList++;
            }
          }

          log.debug("number of actions in transaction: " + sizeOfActionsList);
          // COMMIT
          transaction.uploadAndCommit();
          // The list is cleared only after uploadAndCommit returns; if begin, addFile or the
          // commit throws, the actions stay for the next run.
          clearActions();

          // When listeners are not initialised or no file was accepted, the generic message is
          // logged instead of the file list.
          if (isListenerInitialized() && sizeOfActionsList > 0) {
            EventLog.getInstance().info(
                module.getName() + " synchronized with " + urlText, "JRebel remote server support",
                "Synchronized " + sizeOfActionsList + " file" + (sizeOfActionsList != 1 ? "s" : "") + ": " + buffer.toString());
          } else {
            EventLog.getInstance().info(module.getName() + " synchronized with " + urlText, "JRebel remote server support", "Synchronized files to server");
          }
        }

        syncResultManager.notifyResult(SyncResultManager.RESULT_OK, module);
      } catch (RemotingException re) {
        log.debug(re);
        if (re.shouldShowUpgradeWarning()) {
          RemotingNotifier.showRemoteServerOutOfDateError(urlText);
        }
        // Makes the next synchronize run even if the action list is empty.
        firstTime = true;
        syncResultManager.notifyResult(SyncResultManager.RESULT_FAIL, module);

        EventLog.getInstance().error(module.getName() + " synchronization failed with " + urlText, "JRebel remote server support", re.getMessage());
      } catch (NullPointerException npe) {
        log.debug("NullPointer Project.getRemoteUrl() == null");
        syncResultManager.notifyResult(SyncResultManager.RESULT_FAIL, module);
      } catch (InterruptedException ine) {
        log.error(ine);
        syncResultManager.notifyResult(SyncResultManager.RESULT_FAIL, module);
        EventLog.getInstance().error(module.getName() + " synchronization failed with " + urlText, "JRebel remote server support", ine.getMessage());
      } catch (Exception e) {
        log.debug(e);
        syncResultManager.notifyResult(SyncResultManager.RESULT_FAIL, module);
        EventLog.getInstance().error(module.getName() + " synchronization failed with " + urlText, "JRebel remote server support", e.getMessage());
      }
    }
  }

  public Project getProject() {
    return project;
  }
}
