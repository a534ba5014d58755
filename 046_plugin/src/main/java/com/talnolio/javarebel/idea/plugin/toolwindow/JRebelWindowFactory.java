/*
 * Builds the content of the "JRebel" tool window as one module-window tab, and provides a static
 * open that selects a tab by display name and activates that window. Each module window's
 * ToolwindowContext is stored in a map under the key "displayName@projectName". A content-manager
 * listener looks that key up to call setContext when the content is added.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManagerAdapter;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.impl.ContentImpl;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.JRebelModuleWindow;
import com.talnolio.javarebel.idea.plugin.toolwindow.tree.ToolwindowContext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelWindowFactory implements ToolWindowFactory, DumbAware {
    private static final Log log = Log.getInstance(JRebelWindowFactory.class);
    private Map<String, ToolwindowContext> map = new HashMap<>();

    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // Keeps the tool window open when focus moves elsewhere.
        toolWindow.setAutoHide(false);
        toolWindow.getContentManager().addContent(makeModuleWindow(project, toolWindow));
    }

    /**
     * A null project is replaced by a guessed current project. If no tab's display name equals
     * tabName, the window is still activated with its current selection.
     */
    public static void open(@Nullable Project project, @NotNull String tabName) {
        if (project == null) {
            project = ProjectUtil.guessCurrentProject(null);
        }

        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        if (toolWindowManager == null) {
            log.error("Could not get ToolWindowManager");
            return;
        }
        // The lookup uses the fixed id "JRebel", so the window must be registered under exactly
        // that id or open only logs an error.
        ToolWindow toolWindow = toolWindowManager.getToolWindow("JRebel");
        if (toolWindow == null) {
            log.error("Cannot locate JRebel ToolWindow");
            return;
        }

        for (Content content : toolWindow.getContentManager().getContents()) {
            if (tabName.equals(content.getDisplayName())) {
                toolWindow.getContentManager().setSelectedContent(content);
                break;
            }
        }
        toolWindow.activate(null,true);
    }

    @NotNull
    private Content makeModuleWindow(@NotNull final Project project,@NotNull ToolWindow toolWindow) {
        JRebelModuleWindow moduleWindow = new JRebelModuleWindow(project, toolWindow);

        // The display name "Panel" becomes part of the map key, so the key computed in the
        // listener must see this same name.
        Content result = new ContentImpl(moduleWindow.getPanel(), "Panel", true);

        // For a project named "demo", this stores the context under "Panel@demo".
        map.put(getKey(project, result),moduleWindow.getToolwindowContext());

        toolWindow.getContentManager().addContentManagerListener(new ContentManagerAdapter() {
            @Override
            public void selectionChanged(ContentManagerEvent event) {
                // Only add operations are acted on; other selection changes are ignored. A null
                // lookup covers content this factory did not create.
                if( event.getOperation().equals(ContentManagerEvent.ContentOperation.add)) {
                    ToolwindowContext t = map.get(getKey(project, event.getContent()));
                    if (t != null) {
                        t.setContext();
                    }
                }
            }
        });
        return result;
    }

    private String getKey(Project project, Content content) {
        // Two projects with the same name and tab name produce the same key, so the later put
        // replaces the earlier context.
        return content.getDisplayName()+"@"+project.getName();

    }
}
