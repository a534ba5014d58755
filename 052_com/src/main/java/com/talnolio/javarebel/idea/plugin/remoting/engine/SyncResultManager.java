/*
 * Tracks how many modules have reported during a project-wide sync and mirrors that on a progress
 * indicator. One instance per Project is kept in a static map and removed when the project is
 * disposed. reInit sets the expected count to the project's module count and resets the counter;
 * each notifyResult increments the counter and updates an attached indicator; isWaitingForResults
 * stays true until the counter reaches the expected count.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;

public class SyncResultManager {

  private static final Log log = Log.getInstance(SyncResultManager.class);

  private static Map<Project, SyncResultManager> map = new HashMap<Project, SyncResultManager>();

  private Project project;
  private int moduleCount = 0;
  private int count = 0;
  private ProgressIndicator indicator;

  private SyncResultManager(Project project) {
    this.project = project;
  }

  public static synchronized SyncResultManager getInstance(final Project project) {
    SyncResultManager manager = map.get(project);
    if (manager == null) {
      manager = new SyncResultManager(project);
      map.put(project, manager);
      // Removing the entry on project disposal stops the static map from holding closed projects;
      // it locks the class because getInstance is static synchronized.
      Disposer.register(project, new Disposable() {
        public void dispose() {
          synchronized (SyncResultManager.class) {
            map.remove(project);
          }
        }
      });
    }
    return manager;
  }

  public synchronized void setIndicator(ProgressIndicator indicator) {
    this.indicator = indicator;
    if (moduleCount > 0) {
      // An indicator attached mid-sync starts at the current progress, e.g. 2 of 5 gives 0.4.
      indicator.setFraction((double) count / moduleCount);
    }
  }

  public synchronized boolean isWaitingForResults() {
    return count < moduleCount;
  }

  public synchronized void reInit() {
    if (count < moduleCount) {
      log.debug("Warning, started syncing all modules before previous sync finished");
    }
    // The expected total is every module in the project, and each synced module calls notifyResult
    // once.
    this.moduleCount = ModuleManager.getInstance(project).getModules().length;
    this.count = 0;
  }

  public synchronized void notifyResult() {
    this.count += 1;
    if (indicator != null && moduleCount > 0) {
      indicator.setFraction((double) count / moduleCount);
      indicator.setText2(count + " of " + moduleCount + " synchronized");
    }
  }

}
