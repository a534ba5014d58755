/*
 * Watches a module's directory and the project's base directory for file changes. It turns each
 * changed file into a RebelAction through the project configuration and uploads the pending
 * actions to a remote server in a single transaction. Both watchers feed one handler, which
 * records actions in the shared ActionList and calls synchronize when the facet's autosync option
 * is on. Sync tasks and deferred disposals run on one static single-threaded executor. The
 * isQueued flag allows only one pending sync per engine, and actions stay in the list until a
 * commit succeeds.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.actions.SyncResultManager;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RemotingEngine {

  /**
   * Static, so every engine shares one worker thread, and sync tasks and deferred disposals run
   * strictly in the order they are submitted.
   */
  private static Executor executor = Executors.newSingleThreadExecutor();

  private Project                      project;

  private Logger                       log;
  private RemotingEngine.Listener      listener;
  private ErrorHandler                 handler;
  private Module                       module;
  private ActionList                   actions;
  private FileHandler                  fileListenerHandler;
  private File                         root;
  /**
   * True from the moment synchronize submits a task until that task's finally block runs; it is
   * volatile because the worker thread clears it.
   */
  private volatile boolean            isQueued                 = false;
  /**
   * Lets the first synchronize call go ahead even when no actions are pending.
   */
  private volatile boolean             firstTime                = true;
  private JNotifyFileListener          moduleListener;
  private JNotifyFileListener          projectListener;

  public RemotingEngine(Project project, Module module, Logger log, ErrorHandler handler) {
    this.project = project;
    this.module = module;
    this.log = log;
    this.listener = new Listener();
    this.handler = handler;
    this.actions = new ActionList();

    try {
      // getAction computes relative paths against this directory, the one that holds the module
      // file.
      root = new File(module.getModuleFile().getParent().getPath());

      // A single handler instance is registered with both watchers, so disposeNow can remove the
      // same object from each.
      fileListenerHandler = getAction();
      moduleListener = JNotifyFileListener.create(module.getModuleFile().getParent().getCanonicalPath());
      projectListener = JNotifyFileListener.create(module.getProject().getBaseDir().getCanonicalPath());

      moduleListener.addHandler(fileListenerHandler);
      projectListener.addHandler(fileListenerHandler);

    }
    catch (Exception e) {
      // An exception here leaves root or the listeners unset, so the engine exists but may receive
      // no file events.
      RebelLog.error(e);
    }
  }

  public ActionList getActionList() {
    return actions;
  }

  private FileHandler getAction() {
    return new FileHandler() {
      public void provide(Collection<ActionPair> actionPairs) {
        // Locks the engine, so batches from the two watchers are processed one after another and
        // never while the action list is read or trimmed.
        synchronized (RemotingEngine.this) {

          for (ActionPair pair : actionPairs) {
            if (pair != null && pair.getFile() != null && !pair.getFile().isDirectory()) {
              RebelAction action = null;

              try {
                action = getAction(pair.getFile().getCanonicalPath(), pair.getOpType());
              }
              catch (Exception e) {
                RebelLog.error(e);
                // A path that cannot be canonicalised is logged and dropped, and the rest of the
                // batch still goes through.
                continue;
              }

              // A null action means the project configuration maps no rebel file for this path, so
              // the change is ignored.
              if (action != null) {
                actions.add(action, pair.getFile().isDirectory());
              }

            }
          }

          try {
            // Runs after every batch, even when nothing was added, because autoSynchronize checks
            // the list size itself.
            autoSynchronize();
          }
          catch (NothingToSynchronizeException nnne) {
            // do nothing if there is nothing to do
          }

        }
      }
    };
  }

  private void autoSynchronize() throws NothingToSynchronizeException {

    JRebelFacet facet = JRebelFacet.getInstance(module);

    // A sync starts only when actions are pending, the module has a JRebel facet and that facet's
    // autosync option is on.
    if (actions.size() > 0 && facet != null && ((JRebelFacetConfiguration) facet.getConfiguration()).isAutosync()) {
      synchronize();
    }

  }

  private synchronized Collection<RebelAction> getActions() {
    RebelLog.debug("getActions | size: " + actions.get().size());
    return actions.get();
  }

  /**
   * Rebuilds the list without the uploaded actions, so actions the watchers add while an upload
   * runs are kept. Actions are compared by identity, so an equal but separately created action for
   * the same file survives.
   */
  private synchronized void removeSentActions(Collection<RebelAction> sent) {
    Set<RebelAction> done = Collections.newSetFromMap(new IdentityHashMap<RebelAction, Boolean>());
    done.addAll(sent);
    Collection<RebelAction> pending = actions.get();
    actions.clear();
    for (RebelAction action : pending) {
      if (!done.contains(action)) {
        actions.add(action, false);
      }
    }
  }

  private synchronized Collection<RebelAction> getAndClearActions() {
    return actions.get();
  }

  protected RebelAction getAction(String path, OpType type) {
    try {

      // Example: root /ws/mod and path /ws/mod/src/A.java give src/A.java, which becomes
      // /src/A.java. A file outside root keeps its absolute path, which already starts with a
      // slash.
      String relative = root.toURI().relativize(new File(path).toURI()).getPath();

      if (!relative.startsWith("/")) {
        relative = "/" + relative;
      }

      Source fileSource = new FileSource(relative, new File(path));
      RebelFile file = project.getConf().getRebelFile(fileSource);
      if (file == null) {
        return null;
      }
      return new RebelAction(file, type);
    }
    catch (NullPointerException npe) {
      PopupManager.create(module.getProject()).setShowAlways().setBadColor().setText("Problem with rebel.xml paths, unable to remote.").execute();
      return null;
    }
  }

  protected void refreshPrivateKey() {
    // The project is touched only when its key differs from the facet's; with secure mode off, the
    // project key is set to null.
    if (!Arrays.equals(project.getPrivateKey(), JRebelFacet.getInstance(module).getPrivateKey())) {

      try {
        byte[] key = JRebelFacet.getInstance(module).getPrivateKey();

        if (!((JRebelFacetConfiguration) JRebelFacet.getInstance(module).getConfiguration()).isSecure()) {
          key = null;
        }

        project.setPrivateKey(key);
      }
      catch (NullPointerException npe) {
        log.error(npe);
      }
    }
  }

  /**
   * Used for disposing this engine from the queue
   */
  protected synchronized void dispose() {
    // While a sync is queued, disposal goes onto the same executor, so it runs only after that
    // sync's task has finished with the fields.
    if (!isQueued) {
      disposeNow();
    }
    else {
      executor.execute(new Runnable() {

        public void run() {
          disposeNow();
        }

      });
    }
  }

  private synchronized void disposeNow() {
    // Holding the project lock keeps teardown from overlapping the locked upload phase of a
    // running sync.
    synchronized (project) {
      try {
        if (moduleListener != null) {
          moduleListener.removeHandler(fileListenerHandler);
          projectListener.removeHandler(fileListenerHandler);
          moduleListener = null;
        }

        projectListener = null;
        fileListenerHandler = null;
        log = null;
        actions = null;
        handler = null;
      }
      catch (Exception e) {
        RebelLog.error("Unable to dispose component correctly.");
        RebelLog.error(e);
      }
    }
  }

  public synchronized void synchronize() throws NothingToSynchronizeException {
    final SyncResultManager srm = SyncResultManager.getInstance(module.getProject());

    // After the first call, an empty list reports result 2 and throws.
    if (!firstTime && actions.size() == 0) {
      srm.notifyResult(2);
      throw new NothingToSynchronizeException();
    }

    firstTime = false;

    // is synchronization already queued?
    if (isQueued) {
      srm.notifyResult(2);
      return;
    }

    // Set before the task is submitted, so further calls return early until the task's finally
    // block clears it.
    isQueued = true;

    executor.execute(new Runnable() {

      public void run() {

        try {
          try {

            // An empty URL reports 1, and the exception thrown here lands in the generic catch
            // below, which reinitialises RemotingComponent and reports 1 again.
            if (((JRebelFacetConfiguration) JRebelFacet.getInstance(module).getConfiguration()).getUrl().trim().isEmpty()) {
              srm.notifyResult(1);
              throw new NullPointerException("URL not set");
            }

            // Copies URL, key and the delete option from the facet into the project before every
            // upload, so edits take effect on the next sync.
            refreshURL();
            refreshPrivateKey();
            refreshDeleteFiles(project);

          }
          catch (MalformedURLException m) {
            // A malformed URL reports 1 and ends the task without syncing.
            srm.notifyResult(1);
            RebelLog.info("Remoting: MalformedURLException");
            return;
          }
          catch (Exception e) {
            // Any other failure while refreshing settings reinitialises the module's
            // RemotingComponent before the failure is reported.
            RemotingComponent rc = (RemotingComponent) module.getComponent(RemotingComponent.class);
            rc.reinit();
            srm.notifyResult(1);
            return;
          }

          synchronized (project) {

            log.debug("Synchronization begin for " + project.getName() + " | filechanges: "
                + actions.size());

            // A fresh transaction is made for each sync and driven in the order begin, addFile for
            // each action, then uploadAndCommit.
            Transaction t = new Transaction(project);

            t.addListener(listener);
            t.setLogger(log);
            try {

              t.begin();

              Collection<RebelAction> sent = getActions();
              for (RebelAction action : sent) {
                t.addFile(action.rebelFile.getSource(), action.opType);
              }

              t.uploadAndCommit();

              // Sent actions are removed only after a successful commit; on failure they stay for
              // the next attempt.
              removeSentActions(sent);
              // Result codes used in this class: 0 means success, 1 means failure, and 2 means
              // nothing to do or a sync already queued.
              srm.notifyResult(0);

            }
            catch (NullPointerException npe) {
              srm.notifyResult(1);
              return;
            }
            catch (InterruptedException ie) {
              RebelLog.error(ie);
              srm.notifyResult(1);
              return;
            }
            catch (Exception e) {
              srm.notifyResult(1);
              handler.handle(e);
              return;
            }
          }
        }
        finally {
          // Cleared on every path, including the early returns, so a failed sync does not block
          // later ones.
          isQueued = false;
        }
      }

    });

  }

  private void refreshURL() throws MalformedURLException {

    ProjectImpl imp = ((ProjectImpl) project);

    // A malformed URL setting throws here, and synchronize reports it as failure 1.
    URL url = new URL(((JRebelFacetConfiguration) JRebelFacet.getInstance(module).getConfiguration()).getUrl());

    try {
      // The URLs are compared as URIs and the remote URL is replaced only when it changed; a
      // URISyntaxException leaves the old URL in place.
      if (!url.toURI().equals(imp.getRemoteUrl().toURI())) {
        imp.setRemoteUrl(url);
      }
    }
    catch (URISyntaxException use) {
    }
  }

  private void refreshDeleteFiles(Project project) {
    project.setDeleteFilesOnSync(((JRebelFacetConfiguration) JRebelFacet.getInstance(module).getConfiguration()).isDeleteUnindexed());
  }

}
