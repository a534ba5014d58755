/*
 * Collects changed project files as upload actions and sends them to a remote server in batches.
 * addActionIfPossible maps an editor file to a file in the remote configuration and queues it
 * under the engine's own lock. When auto-sync is on and the state is ready, it asks the trigger
 * buffer to fire SyncAction. SyncAction drains the queue and uploads it in one transaction while
 * holding the shared project's lock. The same project object also receives the remote URL and
 * private key set here.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.JRebelPopup;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

import java.io.File;
import java.net.URL;
import java.util.Collection;

public class RemotingEngine {

  private Project project;
  private Logger log;
  private ActionList actions;
  private TriggerBuffer syncBuffer;
  private Listener listener;
  private ProjectState state;

  public RemotingEngine(final Project project, final ProjectState state, final Logger log) {
    this.project = project;
    this.state = state;
    this.log = log;
    actions = new ActionList();
    // SyncAction is what this buffer runs each time a scheduled trigger fires.
    syncBuffer = new TriggerBuffer(new SyncAction(), 200);
    listener = new Listener();
  }

  /**
   * Reachability is judged by whether a transaction can begin: any exception counts as
   * unreachable, except NullPointerException, which is rethrown to the caller.
   */
  protected boolean isServerAvailable() {
    Transaction transaction = new Transaction(project);
    try {
      transaction.begin();
      return true;
    } catch (NullPointerException e) {
      throw e;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The cast needs a ProjectImpl; any other Project implementation would throw ClassCastException
   * here.
   */
  protected void setURL(URL url) {
    ((ProjectImpl) project).setRemoteUrl(url);
  }

  private void autoSynchronize() {
    // Actions added while auto-sync is off stay queued until some later sync drains them.
    if (actions.size() > 0 && state.isAutoSyncEnabled()) {
      scheduleSynchronizationTrigger();
    }
  }

  protected void scheduleSynchronizationTrigger() {
    if (state.isReadyToRemote()) {
      syncBuffer.scheduleTrigger();
    }
  }

  protected void addActionIfPossible(final VirtualFile file, final OpType type, final File root) {
    synchronized (this) {
      // Directories are skipped, so the directory flag passed to the list below is false at that
      // point.
      if (file.isDirectory()) {
        return;
      }
      // A null action means the path is not mapped by the remote configuration, and the file is
      // silently dropped.
      RebelAction action = getAction(file.getPath(), type, root);
      if (action != null) {
        actions.add(action, file.isDirectory());
        autoSynchronize();
      }
    }
  }

  /**
   * This drain uses the same lock as addActionIfPossible, so an action added at the same moment
   * lands in this batch or the next one.
   */
  private Collection<RebelAction> getAndClearActions() {
    synchronized (this) {
      return actions.getAndRemoveAll();
    }
  }

  private RebelAction getAction(final String path, final OpType type, final File root) {
    Source fileSource = new FileSource(root, new File(path));
    final RebelFile rebelFile = project.getConf().getRebelFile(fileSource);
    if (rebelFile == null) {
      return null;
    }
    return new RebelAction(rebelFile, type);
  }

  protected void refreshPrivateKey() {
    try {
      byte[] key = state.getPrivateKey();
      // With secure mode off, the project gets a null key even if one is stored.
      if (!state.getState().isSecure()) {
        key = null;
      }
      project.setPrivateKey(key);
    } catch (NullPointerException e) {
      log.error(e);
    }
  }

  private class SyncAction extends TriggerAction {
    @Override
    public void onTrigger() {
      synchronize();
    }

    private void synchronize() {
      try {
        // throws when no URL is set
        state.getState().getUrl().trim().isEmpty();
      } catch (NullPointerException e) {
        // With no URL there is nothing to upload to, and queued actions stay for a later trigger.
        return;
      }

      // Two sync runs on the same project serialize on this lock instead of building transactions
      // at once.
      synchronized (project) {
        Transaction transaction = new Transaction(project);
        transaction.addListener(listener);
        transaction.setLogger(log);
        try {
          transaction.begin();
          // The queue is drained only after begin succeeds, so a failed begin keeps the actions; a
          // failure after draining loses that batch.
          for (RebelAction action : getAndClearActions()) {
            transaction.addFile(action.rebelFile.getSource(), action.opType);
          }
          transaction.uploadAndCommit();
        } catch (NullPointerException ignore) {
        } catch (InterruptedException e) {
          RebelLog.error(e);
        } catch (Exception e) {
          // Other failures are shown to the user as a popup and logged by message.
          new JRebelPopup(e.getMessage());
          log.error(e.getMessage());
        }
      }
    }
  }
}
