// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.progress.ProgressManager in its newer form
// (runProcessWithProgressSynchronously(ThrowableComputable, ...)) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import javax.swing.JComponent;

public abstract class ProgressManager {

  private static volatile ProgressManager ourCachedInstance;

  public static ProgressManager getInstance() {
    ProgressManager instance = ourCachedInstance;
    if (instance == null) {
      instance = ourCachedInstance = ApplicationManager.getApplication().getService(ProgressManager.class);
    }
    return instance;
  }

  public abstract boolean hasProgressIndicator();

  public abstract boolean hasModalProgressIndicator();

  public abstract void runProcess(Runnable process, ProgressIndicator progress) throws ProcessCanceledException;

  public abstract ProgressIndicator getProgressIndicator();

  public abstract void checkCanceled() throws ProcessCanceledException;

  public abstract void registerFunComponentProvider(ProgressFunComponentProvider provider);

  public abstract void removeFunComponentProvider(ProgressFunComponentProvider provider);

  public abstract JComponent getProvidedFunComponent(Project project, String processId);

  public abstract void setCancelButtonText(String cancelButtonText);

  public abstract boolean runProcessWithProgressSynchronously(Runnable process, String progressTitle, boolean canBeCanceled, Project project);

  public abstract <T, E extends Exception> T runProcessWithProgressSynchronously(ThrowableComputable<T, E> process, String progressTitle,
      boolean canBeCanceled, Project project) throws E;

  public abstract void runProcessWithProgressAsynchronously(Project project, String progressTitle, Runnable process, Runnable successRunnable,
      Runnable canceledRunnable);

  public abstract void runProcessWithProgressAsynchronously(Project project, String progressTitle, Runnable process, Runnable successRunnable,
      Runnable canceledRunnable, PerformInBackgroundOption option);

  public abstract void run(Task task);
}
