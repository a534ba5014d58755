/*
 * Tallies per-module synchronization results for one IDE project and drives a progress indicator.
 * reInit sets the expected count to the project's module count and zeroes the tallies. Each
 * notifyResult call adds one answer and updates the indicator's fraction and text; once the
 * answers reach the module count, it builds a summary from the tallies. RemotingEngine reports to
 * it and sets the focused module whose name the indicator shows. Every instance method is
 * synchronized on the instance.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.talnolio.javarebel.idea.plugin.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the per-module results of a synchronization run and reports progress
 * until all modules of the project have answered.
 */
public class SyncResultManager {
  Log log = Log.getInstance("Remoting");
  public static final int RESULT_OK = 0;
  public static final int RESULT_FAIL = 1;
  public static final int RESULT_IGNORE = 2;
  public static final int RESULT_NOT_REMOTING = 3;

  /**
   * One instance per IDE project, removed when the project is disposed. Access goes through the
   * synchronized getInstance.
   */
  private static Map<Project, SyncResultManager> map = new HashMap<Project, SyncResultManager>();

  private Project project;
  /**
   * Expected number of answers. It stays zero until reInit, so before that no progress is shown
   * and no summary is built.
   */
  private int moduleCount = 0;
  private int count = 0;
  private int ok = 0;
  private int error = 0;
  private int ignore = 0;
  private int notRemoting = 0;

  private ProgressIndicator indicator;

  private Module focusedModule;

  private SyncResultManager(Project project) {
    this.project = project;
  }

  /**
   * Creates the instance on first request and registers a disposer that removes it when the
   * project is disposed. The removal locks the class, as this static synchronized method does.
   */
  public static synchronized SyncResultManager getInstance(final Project project) {
    SyncResultManager result = map.get(project);

    if (result == null) {
      result = new SyncResultManager(project);
      map.put(project, result);
      Disposer.register(project, new Disposable() {
        public void dispose() {
          synchronized (SyncResultManager.class) {
            map.remove(project);
          }
        }
      });
    }

    return result;
  }

  public synchronized void setFocusedModule(Module module) {
    this.focusedModule = module;
    displaySyncedModuleName(module);
  }

  private synchronized void displaySyncedModuleName(Module module) {
    final ProgressIndicator ind = this.indicator;
    if (ind != null) {
      ind.setText(module.getName() + "...");
    }
  }

  public synchronized Module getFocusedModule() {
    return this.focusedModule;
  }

  public synchronized void setIndicator(ProgressIndicator indicator) {
    this.indicator = indicator;
    // Shows progress already made; for example, 1 answer of 4 modules sets the fraction to 0.25.
    if (moduleCount > 0) {
      indicator.setFraction((double) count / moduleCount);
    }
  }

  public synchronized boolean isWaitingForResults() {
    return count < moduleCount;
  }

  /**
   * Starting again while answers are still missing only logs a message; the old tallies are
   * discarded.
   */
  public synchronized void reInit() {
    if (count < moduleCount) log.debug("Warning, started syncing all modules before previous sync finished");

    this.moduleCount = ModuleManager.getInstance(project).getModules().length;

    this.ok = 0;
    this.error = 0;
    this.ignore = 0;
    this.count = 0;
    this.notRemoting = 0;
  }

  /**
   * Unknown result codes only raise count. Example: with 3 modules, the answers OK, OK, IGNORE
   * move the fraction through 1/3 and 2/3 to 1.0, and the text ends as "3 of 3 synchronized".
   */
  public synchronized void notifyResult(int result, Module module) {
    switch (result) {
      case RESULT_OK:
        ok++;
        break;
      case RESULT_FAIL:
        error++;
        break;
      case RESULT_IGNORE:
        ignore++;
        break;
      case RESULT_NOT_REMOTING:
        notRemoting++;
        break;
    }

    count++;

    // Equality holds once per round; answers beyond the module count push count past it and do not
    // rebuild the summary.
    if (count == moduleCount) {
      notifyResults();
    }

    final ProgressIndicator ind = this.indicator;
    if (ind != null && moduleCount > 0) {
      ind.setFraction((double) count / moduleCount);
      ind.setText2(count + " of " + moduleCount + " synchronized");
    }
  }

  private synchronized void notifyResults() {
    String text;
    if (count == 0) {
      text = "No modules found for synchronization, configure remote server support first";
    } else if (ok == count) {
      text = "All changed " + (moduleCount != ok ? "remote server " : "") + "modules synchronized";
    } else if (ignore == count) {
      text = "Nothing to synchronize.";
    } else {
      // Example: with 3 modules, 2 OK answers and 1 ignored answer give "2 of 3 modules
      // synchronized<br/>", since neither the all-OK case nor the all-ignored case applies.
      text = ok + " of " + moduleCount + " modules synchronized<br/>" + (error > 0 ? "Errors occurred." : "");
    }

    text += "<br/><br/>Results:";

    if (ok > 0) { text += "<br/>Synchronized: " + ok; } else { text += "<br/>No modules synchronized"; }

    if (ignore > 0) { text += "<br/>Ignored: " + ignore; }

    if (error > 0) { text += "<br/>Errors: " + error; }

    if (notRemoting > 0) { text += "<br/>Modules without remote server support: " + notRemoting; }
  }
}
