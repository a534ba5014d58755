/*
 * Application-wide component that, for each opened project, registers a factory creating a
 * JavaRebelPositionManager per debug process, plus a class-name mapper that always returns null.
 * It also keeps, per debug process, a set of outer class names whose derived types were seen.
 * Position managers add names through addManagedType, isManagedClass queries them, and
 * processDetached drops a process's set.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.debugger.DebuggerManager;
import com.intellij.debugger.NameMapper;
import com.intellij.debugger.PositionManager;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.psi.PsiClass;
import com.intellij.util.NullableFunction;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JavaRebelIdeaDebuggerPlugin implements ApplicationComponent {

  public static JavaRebelIdeaDebuggerPlugin getInstance() {
    return ApplicationManager.getApplication().getComponent(JavaRebelIdeaDebuggerPlugin.class);
  }

  /**
   * Created in initComponent, so every other method needs initialization first. The map is
   * concurrent and each set synchronized so that additions and lookups can come from several
   * threads.
   */
  private ConcurrentMap<DebugProcess, Set<String>> debuggerTypeMap;

  @NonNls
  @NotNull
  public String getComponentName() {
    return "JavaRebelIdeaDebuggerPlugin";
  }

  public void initComponent() {
    debuggerTypeMap = new ConcurrentHashMap<DebugProcess, Set<String>>();
    ProjectManager.getInstance().addProjectManagerListener(new ProjectManagerAdapter() {
      public void projectOpened(Project project) {
        DebuggerManager.getInstance(project).registerPositionManagerFactory(new NullableFunction<DebugProcess, PositionManager>() {
          public PositionManager fun(DebugProcess debugProcess) {
            return new JavaRebelPositionManager(debugProcess);
          }
        });

        DebuggerManager.getInstance(project).addClassNameMapper(new NameMapper() {
          public String getQualifiedName(@NotNull PsiClass psiClass) {
            // Returning null declines to supply a name for any class.
            return null;
          }
        });
      }
    });
  }

  public void disposeComponent() {
  }

  public void processDetached(DebugProcess process) {
    debuggerTypeMap.remove(process);
  }

  public void addManagedType(DebugProcess process, String typeName) {
    // Keeps only the part before the first '$', so "a.B$$M$1" is stored as "a.B"; names with no
    // '$' are ignored.
    int i = typeName.indexOf("$");
    if (i == -1) return;
    typeName = typeName.substring(0, i);
    Set<String> names = debuggerTypeMap.get(process);
    if (names == null) {
      // putIfAbsent plus the second lookup makes two racing callers share one set instead of one
      // replacing the other's.
      debuggerTypeMap.putIfAbsent(process, Collections.synchronizedSet(new HashSet<String>()));
    }
    names = debuggerTypeMap.get(process);
    names.add(typeName);
  }

  public boolean isManagedClass(DebugProcess process, String referenceType) {
    if (process == null) return false;
    Set<String> set = debuggerTypeMap.get(process);
    // The given name is compared as-is with the stored outer names, so a name containing '$' never
    // matches.
    return  ((set != null) && (set.contains(referenceType)));
  }
}
