package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.listener.SyncOperationCompletion;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One synchronization of a project with its servers. Every file of the configured directories is
 * offered; the transactions upload only those whose hash differs from the last one sent.
 */
public class SyncOperation implements Runnable {

  /** Told when the synchronization has ended, whether it succeeded or not. */
  public interface Listener {
    void finished();
  }

  private final Project project;
  private final Listener listener;
  private final SyncOperationSettings settings;

  public SyncOperation(Project project, Listener listener, SyncOperationSettings settings) {
    this.project = project;
    this.listener = listener;
    this.settings = settings;
  }

  public void run() {
    try {
      TransactionGroup group = new TransactionGroup(project);
      group.begin();
      for (Dir dir : getDirs(project.getConf())) {
        if (!new File(dir.getAbsolutePath()).isDirectory()) {
          continue;
        }
        for (Source source : project.getFileProvider().getFiles(dir.getAbsolutePath())) {
          group.addFile(source, OpType.fileModified);
        }
      }
      group.uploadAndCommit();
      SyncOperationCompletion.getInstance().succeeded(project);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (RuntimeException e) {
      project.getLogger().error("Synchronization of " + project.getName() + " failed: " + e.getMessage());
    } finally {
      if (listener != null) {
        listener.finished();
      }
    }
  }

  private static List<Dir> getDirs(Configuration conf) {
    List<Dir> dirs = new ArrayList<Dir>(conf.getClassPaths());
    for (Link link : conf.getWebPaths()) {
      dirs.addAll(link.dirs);
    }
    return dirs;
  }
}
