/*
 * Collects file changes under a module's directory and its project's base directory, and uploads
 * them to a remote server as one transaction. Two file listeners share one handler that turns each
 * changed file into an action relative to the module root and adds it to the action list.
 * synchronize() queues one upload at a time on a single background thread shared by every engine;
 * the upload adds each pending action to a transaction, commits it and clears the list. A buffer
 * registered with the compiler listener calls synchronize() on trigger when autosync is on.
 * Locking on the remote project keeps disposal and synchronization apart, and a null action list
 * marks the engine as disposed.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.notifications.EventLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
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

import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class RemotingEngine {
  /**
   * Buffer time in milliseconds, passed to the autosync trigger buffer built in
   * createAutosyncBuffer.
   */
  public static final int AUTOSYNC_BUFFER_TIME = 700;

  Log logger; // use own logger because we have access to the name of the module

  /**
   * Static, so this one thread runs the queued uploads and deferred disposals of every engine, in
   * the order they were submitted.
   */
  private static Executor executor = Executors.newSingleThreadExecutor();
  private final Project project;
  private Logger log;
  private Listener listener;
  private final Module module;
  private ActionList actions;
  private FileHandler fileListenerHandler;
  private File root;
  /**
   * Set from queueing until the upload task ends; dispose reads it to decide whether to defer, and
   * synchronize uses it to drop repeat requests.
   */
  private volatile boolean isQueued = false;
  /**
   * Lets the first synchronize run even with no pending actions; it is set back to true after a
   * RemotingException, so the next attempt is not rejected as empty.
   */
  private volatile boolean firstTime = true;
  private JNotifyFileListener moduleListener;
  private JNotifyFileListener projectListener;
  private TriggerBuffer<?> autosyncBuffer;

  /**
   * Returns false whenever the facet scans all files, so callers treat the listeners as not ready;
   * otherwise both the module and the project listener must report initialized.
   */
  public boolean isListenerInitialized() {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet != null && facet.getConfigurationProxy().isScanAllFiles()) {
      return false;
    }
    return moduleListener.isInitialized() && projectListener.isInitialized();
  }

  /**
   * Failures while resolving the module directory or creating listeners are logged, not thrown, so
   * the engine is still constructed.
   */
  public RemotingEngine(Project p, Module m, Logger log) {
    this.project = p;
    this.module = m;
    logger = Log.getInstance("Remoting:"+m.getName());
    this.log = log;
    this.listener = new Listener();
    this.actions = ActionList.create(module);
    autosyncBuffer = createAutosyncBuffer();

    RemotingCompilerListener.getInstance(m.getProject()).registerAutosync(autosyncBuffer);

    try {
      VirtualFile moduleRoot = getModuleDir(m);
      this.root = VfsUtil.virtualToIoFile(moduleRoot);
      fileListenerHandler = getAction();

      moduleListener = JNotifyFileListener.create(moduleRoot.getCanonicalPath(), m);

      // Both listeners get the same handler, so changes under the module directory or the project
      // base directory land in the same action list.
      projectListener = JNotifyFileListener.create(m.getProject().getBaseDir().getCanonicalPath(), m);

      // xml-changes for servers are tracked from the module
      moduleListener.registerModuleForXmlChanges(m);

      moduleListener.addHandler(fileListenerHandler);
      projectListener.addHandler(fileListenerHandler);
    } catch (Exception e) {
      logger.error(e);
    }
  }

  /**
   * onTrigger ignores the buffered data and only checks the facet's autosync flag;
   * NothingToSynchronizeException is swallowed, though synchronize has already reported NOOP and
   * logged its warning by then.
   */
  private TriggerBuffer<Object> createAutosyncBuffer() {
    return new TriggerBuffer<Object>(new TriggerAction<Object>() {
      @Override
      public void onTrigger(Collection<Object> data) {
        JRebelFacet facet = JRebelFacet.getInstance(module);
        if (facet != null && facet.getConfigurationProxy().isAutosync()) {
          try {
            synchronize();
          } catch (NothingToSynchronizeException ignore) {}
        }
      }
    }, TimeAmount.milliseconds(AUTOSYNC_BUFFER_TIME));
  }

  /**
   * Takes the directory holding the module file; the refreshing lookup also finds a directory
   * created outside the IDE, and it returns null when no such directory exists.
   */
  private VirtualFile getModuleDir(Module m) {
    File file = new File(m.getModuleFilePath()).getParentFile();
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
  }

  private FileHandler getAction() {
    return new FileHandler() {

      @SuppressWarnings("serial")
      @Override
      public void provide(Collection<ActionPair> actionPairs) {
        // Locks the action list, the same lock a sync holds while it uploads and clears it.
        synchronized (actions) {
          for (ActionPair actionPait : actionPairs) {
            // Skips null entries and directories; a deleted path reports isDirectory false, so it
            // passes this filter.
            if (actionPait == null || actionPait.getFile() == null || actionPait.getFile().isDirectory()) {
              continue;
            }

            RebelAction action = null;
            try {
              // Resolving the canonical path can throw IOException; that pair is logged and
              // skipped while the others in the batch continue.
              action = getAction(actionPait.getFile().getCanonicalPath(), actionPait.getOpType());
            } catch (IOException e) {
              logger.error(e);
              continue;
            }

            // getAction returns null for files the configuration does not map, and those files add
            // nothing.
            if (action != null) {
              actions.add(action, actionPait.getFile().isDirectory());
            }
          }
        }
      }
    };
  }

  /**
   * Called only from the upload while it holds the action lock, after a successful commit.
   */
  private void clearActions() {
    logger.debug("clear actions");
    actions.clear();
  }

  private Collection<RebelAction> getActions() {
    Collection<RebelAction> ret = actions.get();
    logger.debug("getActions | size: " + ret.size());
    return ret;
  }

  /**
   * Builds the path relative to the module root, with a leading slash. Example: with root /w/mod
   * and path /w/mod/src/A.java, relativize gives src/A.java, which becomes /src/A.java. A path
   * outside the root is returned unchanged by relativize, so /w/other/B.java stays
   * /w/other/B.java.
   */
  protected RebelAction getAction(String path, OpType type) {
    try {
      String relative = root.toURI().relativize(new File(path).toURI()).getPath();
      if (!relative.startsWith("/")) {
        relative = "/" + relative;
      }

      Source fileSource = new FileSource(relative, new File(path));
      // The project configuration maps the source to a RebelFile; null means the file is not
      // covered, so no action is made.
      RebelFile file = project.getConf().getRebelFile(fileSource);
      if (file == null) {
        return null;
      }

      return new RebelAction(file, type);
    } catch (NullPointerException e) {
      PopupManager.getInstance().create(module.getProject()).setShowAlways().setError()
              .setText("Problem with rebel.xml paths, unable to remote.")
              .execute();
      return null;
    }
  }

  protected void dispose() {
    logger.debug("Dispose engine " + module.getName());
    // When an upload is queued, disposal is submitted behind it on the same single-thread
    // executor, so it runs after that upload task.
    if (!isQueued) {
      disposeNow();
    } else {
      // A synchronization is queued, dispose after it on the same executor
      executor.execute(new Runnable() {
        @Override
        public void run() {
          disposeNow();
        }
      });
    }
  }

  /**
   * Takes the engine monitor and then the project monitor, the same order synchronize() uses, and
   * the project monitor is also the one the upload task holds. Setting actions to null is what
   * isDisposed() checks.
   */
  private synchronized void disposeNow() {
    synchronized (project) { // Don't dispose while a synchronization is running
      try {
        if (moduleListener != null) {
          moduleListener.removeHandler(fileListenerHandler);
          projectListener.removeHandler(fileListenerHandler);
          moduleListener.unregisterModuleForXmlChanges(module);
          moduleListener = null;
        }

        RemotingCompilerListener.getInstance(module.getProject()).unregisterAutosync(autosyncBuffer);

        projectListener = null;
        fileListenerHandler = null;
        log = null;
        actions = null;
      } catch (Exception e) {
        logger.error("Unable to dispose component correctly.");
        logger.error(e);
      }
    }
  }

  @SuppressWarnings("serial")
  public synchronized void synchronize() throws NothingToSynchronizeException {
    synchronized (project) { // Filter out dispose
      if (isDisposed()) {
        return;
      }

      logger.debug("Sync begin");
      SyncResultManager srm = SyncResultManager.getInstance(module.getProject());

      // While firstTime is true an empty list still syncs once, for example right after creation
      // or after a failed transaction. Later empty calls report NOOP (code 2), log a warning and
      // throw.
      if (!firstTime && actions.size() == 0) {
        srm.notifyResult(2 /*NOOP*/, module);
        EventLog.getInstance().warn("Module synchronization ignored", "JRebel remote server support", module.getName() + " - Nothing to synchronize");
        throw new NothingToSynchronizeException();
      }
      firstTime = false;

      // A repeat call while an upload is pending reports NOOP and returns without throwing; the
      // pending task reads the action list only when it runs, so it also sends actions added in
      // the meantime.
      if (isQueued) {
        srm.notifyResult(2 /*NOOP*/, module);
        logger.debug("Already queued, returning.");
        return;
      }

      isQueued = true;
      executor.execute(new Runnable() {
        public void run() {
          synchronized (project) {
            // Checked again because the engine can be disposed between queueing and running.
            if (isDisposed()) {
              log.debug("Can't synchronize - RemotingEngine disposed.");
              return;
            }
            try {
              try {
                srm.setFocusedModule(module);
                // Initial validity check
                if (project.getSingleRemoteServer().getUrl() == null) {
                  srm.notifyResult(1 /*ERROR*/, module);
                  throw new NullPointerException("URL not set");
                }
              } catch (Exception e) {
                // Any exception in the URL check, including a missing server or the explicit
                // NullPointerException, reinitializes the module's remoting component and reports
                // ERROR (code 1).
                RemotingComponent component = module.getComponent(RemotingComponent.class);
                component.reinit();
                srm.notifyResult(1 /*ERROR*/, module);
                return;
              }

              synchronize(srm);
            } finally {
              // Cleared on every exit, including the early returns, so later calls can queue
              // again.
              isQueued = false;
            }
          }
        }
      });
    }
  }

  private boolean isDisposed() {
    return actions == null;
  }

  private void synchronize(SyncResultManager srm) {

    // Runs on the executor thread, which already holds this monitor; Java monitors are reentrant.
    synchronized (project) {

      log.debug("Synchronization begin for " + project.getName() + " | filechanges: " + actions.size());

      Transaction transaction = new Transaction(project);
      transaction.addListener(listener);
      transaction.setLogger(log);
      String urlText = "URL missing";
      RemoteServer remoteServer = project.getSingleRemoteServer();
      if (remoteServer.getUrl() != null) {
        urlText = remoteServer.getUrl().toString();
      }

      try {
        transaction.begin();
        // Holds the action lock across adding, upload, commit and clear, so the file handler
        // cannot add actions that would be cleared without being sent; it waits and its actions go
        // into the next sync.
        synchronized (actions) {
          StringBuilder strb = new StringBuilder();
          for (RebelAction action : getActions()) {
            transaction.addFile(action.rebelFile.getSource(), action.opType);
            strb.append("\n" + action.rebelFile.getSource().getPath());
          }
          int size = getActions().size();
          log.debug("number of actions in transaction: " + size);
          transaction.uploadAndCommit();
          // Reached only after a successful commit; if the upload throws, the actions stay in the
          // list for the next attempt.
          clearActions();

          // When the listeners are not ready (for example in scan-all-files mode) or nothing was
          // sent, only a summary is logged. Otherwise each path is listed: 3 actions give
          // "Synchronized 3 files:" followed by three paths, and 1 action gives "1 file".
          if (!isListenerInitialized() || size <= 0) {
            // Don't show each file in the log when initializing listeners
            EventLog.getInstance().info(module.getName() + " synchronized with " + urlText, "JRebel remote server support", "Synchronized files to server");
          } else {
            EventLog.getInstance().info(module.getName() + " synchronized with " + urlText, "JRebel remote server support", "Synchronized " + size + " file" + (size != 1 ? "s" : "") + ": " + strb.toString());
          }

        }
        srm.notifyResult(0 /*OK*/, module);
      } catch (RemotingException re) {
        logger.debug(re);
        if (re.shouldShowUpgradeWarning()) {
          RemotingNotifier.showRemoteServerOutOfDateError(urlText);
        }

        // Lets the next synchronize run even if the list ends up empty.
        firstTime = true;
        srm.notifyResult(1 /*ERROR*/, module);

        EventLog.getInstance().error(module.getName() + " synchronization failed with " + urlText, "JRebel remote server support", re.getMessage());
      } catch (NullPointerException ignore) {
        logger.debug("NullPointer Project.getRemoteUrl() == null");
        srm.notifyResult(1 /*ERROR*/, module);
      } catch (InterruptedException e) {
        logger.error(e);
        srm.notifyResult(1 /*ERROR*/, module);
        EventLog.getInstance().error(module.getName() + " synchronization failed with " + urlText, "JRebel remote server support", e.getMessage());
      } catch (Exception e) {
        logger.debug(e);
        srm.notifyResult(1 /*ERROR*/, module);
        EventLog.getInstance().error(module.getName() + " synchronization failed with " + urlText, "JRebel remote server support", e.getMessage());
      }
    }
  }

  Project getProject() {
    return project;
  }
}
