package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.debugger.DebuggerManager;
import com.intellij.debugger.NameMapper;
import com.intellij.debugger.PositionManager;
import com.intellij.debugger.engine.DebugProcess;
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

/**
 * JRebel debugger plugin.
 */
public class JRebelIdeaDebuggerPlugin implements ApplicationComponent {

    /**
     * Recorded top-class names per debug process. The map is null until initComponent runs, and
     * processDetached removes a process's entry.
     */
    private ConcurrentMap <DebugProcess, Set<String>> debuggerTypeMap;

    private static final JRebelIdeaDebuggerPlugin instance = new JRebelIdeaDebuggerPlugin();

    public static JRebelIdeaDebuggerPlugin getInstance() {
        return instance;
    }

    /** Started by the plug-in's hub class, which the IDE creates; the debugger plug-in is no component of its own. */
    public static void init() {
        instance.initComponent();
    }

    public static void stop() {
        instance.disposeComponent();
    }

    @NonNls
    @NotNull
    public String getComponentName() {
        return "JRebelIdeaDebuggerPlugin";
    }

    public void initComponent() {
        
        // Concurrent map, because types may be recorded and queried from different threads.
        debuggerTypeMap = new ConcurrentHashMap <DebugProcess, Set<String>> ();
        
        // registers the JRebel position manager and class name mapper for every opened project
        ProjectManager.getInstance().addProjectManagerListener(new ProjectManagerAdapter() {
            public void projectOpened(Project project) {

                // A new JRebelPositionManager is built for each debug process.
                DebuggerManager.getInstance(project).registerPositionManagerFactory(new NullableFunction<DebugProcess, PositionManager>() {
                    @Override
                    public PositionManager fun(DebugProcess process) {
                        return new JRebelPositionManager(process);
                    }
                });

                DebuggerManager.getInstance(project).addClassNameMapper(new NameMapper() {
                    public String getQualifiedName(@NotNull PsiClass psiClass) {
                        // no custom mapping
                        return null;
                    }
                });

            }
        });
    }

    public void disposeComponent() {
    }
    
    /**
     * Forgets the managed types recorded for the given debug process.
     */
    public void processDetached(DebugProcess debugProcess) {
        debuggerTypeMap.remove(debugProcess);
    }
    
    /**
	 * Records the top class of a type name containing a $ sign as managed
	 * for the given debug process. Type names without a $ sign are ignored.
	 */
	public void addManagedType(DebugProcess process, String typeName) {

		// Only names with a $ are recorded. For example, "a.B$1" records "a.B" and "a.B" alone
		// records nothing.
		int i = typeName.indexOf("$");
		if (i == -1)
			return;

		// get actual top class name
		typeName = typeName.substring(0, i);

		Set<String> typeNames = debuggerTypeMap.get(process);

		// putIfAbsent followed by a second get means that callers racing on the same process end
		// up adding to the one set that won.
		if (typeNames == null)
			debuggerTypeMap.putIfAbsent(process,
					Collections.synchronizedSet((new HashSet<String>())));

		typeNames = debuggerTypeMap.get(process);
		typeNames.add(typeName);

	}

	/**
	 * Exact match against the recorded top-class names. A null process or an unknown process gives
	 * false.
	 */
	public boolean isManagedClass(DebugProcess process, String className) {

		if (process == null)
			return false;

		Set<String> typeNames = debuggerTypeMap.get(process);
		if (typeNames != null)
			return typeNames.contains(className);
		return false;

	}

}
