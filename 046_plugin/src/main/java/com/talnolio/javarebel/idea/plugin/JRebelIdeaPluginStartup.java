/*
 * Project startup activity that ensures logging and the JRebel application service exist, then,
 * for each opened project, runs the service's projectOpened once indexing has finished.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;
import com.talnolio.javarebel.idea.plugin.logger.IdeaLog;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public class JRebelIdeaPluginStartup implements ProjectActivity {

    public JRebelIdeaPluginStartup() {
        init();
    }

    /**
     * Static so it can also be called outside this activity; the constructor calls it too.
     */
    public static void init() {
        IdeaLog.init();
        // Just to trigger creation of component
        ApplicationManager.getApplication().getService(JRebelIdeaPlugin.class);
    }

    @Override
    public Object execute(Project project, Continuation<? super Unit> continuation) {
        // runWhenSmart defers the call until the project leaves dumb mode, so listeners and
        // services start only once indexes are ready.
        DumbService.getInstance(project).runWhenSmart(() -> ApplicationManager.getApplication().getService(JRebelIdeaPlugin.class).projectOpened(project));
        return Unit.INSTANCE;
    }
}
