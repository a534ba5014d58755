/*
 * Collects the class files written during a compilation as added-file actions. When a compile
 * finishes with no errors and is not aborted, it hands the whole batch to each registered
 * RemotingFileAction and then empties it. It watches the project's compiler only between project
 * open and project close. The pending list is kept across calls, so files from an aborted or
 * failed compile stay queued and are delivered with the next successful one.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.compiler.CompilationStatusListener;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class CompilationListener implements CompilationStatusListener, ProjectComponent {

  private Project project;
  private LinkedList<RemotingFileAction> listeners = new LinkedList<RemotingFileAction>();
  private LinkedList<ActionPair> actions = new LinkedList<ActionPair>();

  @NotNull
  public String getComponentName() {
    return "RemotingCompListener";
  }

  public CompilationListener(Project project) {
    this.project = project;
  }

  /**
   * {@inheritDoc}
   */
  public void compilationFinished(boolean aborted, int errors, int warnings, CompileContext compileContext) {
    if (!aborted && errors == 0) {
      // on successful compilation notify listeners of the changes
      for (RemotingFileAction listener : listeners) {
        listener.provide(actions);
      }
      // The same list object is passed to every listener and cleared only afterwards, so a
      // listener that keeps the reference will later find it empty.
      actions.clear();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void fileGenerated(String outPath, String relativePath) {
    try {
      File file = new File(outPath, relativePath);
      // Refreshing makes the just-written output file visible to the virtual file system. If the
      // lookup returns null, the file is logged and is not queued.
      VirtualFile vfile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
      if (vfile != null) {
        actions.add(new ActionPair(vfile, OpType.fileAdded));
      } else {
        RebelLog.error("Remoting couldn't find Virtual file for the compiled file: " + file.getAbsolutePath());
      }
    } catch (Exception e) {
      RebelLog.error(e);
    }

  }

  /**
   * {@inheritDoc}
   */
  public void initComponent() {
  }

  /**
   * {@inheritDoc}
   */
  public void disposeComponent() {
  }

  public void addListener(RemotingFileAction listener) {
    listeners.add(listener);
  }

  public boolean removeListener(RemotingFileAction listener) {
    return listeners.remove(listener);
  }

  @Override
  public void projectOpened() {
    // Registration happens here rather than in the constructor or initComponent, so compile events
    // reach this component only while the project is open.
    CompilerManager.getInstance(project).addCompilationStatusListener(this, project);
  }

  @Override
  public void projectClosed() {
    CompilerManager.getInstance(project).removeCompilationStatusListener(this);
  }

}
