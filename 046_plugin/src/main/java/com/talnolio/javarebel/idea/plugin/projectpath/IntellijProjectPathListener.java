/*
 * Keeps JRebel's project path variables in step with the IDE. After startListening, each
 * module-load event reads the module's project paths and stores each id-to-directory pair in the
 * default JRebel configuration. A lazily created singleton holds the one Disposable that owns the
 * listener, and both start and stop synchronize on that instance.
 */
package com.talnolio.javarebel.idea.plugin.projectpath;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.talnolio.javarebel.idea.plugin.runner.args.ProjectsPathProvider;
import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil;

import java.io.File;
import java.util.Map;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class IntellijProjectPathListener {

    private static IntellijProjectPathListener INSTANCE;

    private Disposable disposable;

    public static synchronized IntellijProjectPathListener getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IntellijProjectPathListener();
        }
        return INSTANCE;
    }

    private IntellijProjectPathListener() {}

    public synchronized void startListening() {
        // checks to uphold idempotency
        if (disposable == null || Disposer.isDisposed(disposable)) {
            // A fresh parent is created only when there is none or the previous one was disposed.
            // Repeated calls therefore never register a second listener, and a start after
            // stopListening works again.
            disposable = Disposer.newDisposable();

            // The subscription is registered as a child of the disposable, so disposing it in
            // stopListening also removes the module listener.
            Disposer.register(disposable, IntellijListenerUtil.listenForLoadedModules((project, module) -> {
                Map<String, File> projectPathsMap = new ProjectsPathProvider(project).getProjects();
                for (String id : projectPathsMap.keySet()) {
                    JRebelConfiguration.getDefault().addProjectPathVariable(id, projectPathsMap.get(id));
                }
            }));
        }
    }

    synchronized void stopListening() {
        Disposer.dispose(disposable);
    }
}
