/*
 * Builds and opens the JRebel tool window. When the IDE calls createToolWindowContent, it wraps a
 * JRebelModuleWindow in one content tab and stores that window in a map under a key made of the
 * tab name and the project name. A content-manager listener looks that key up on content add
 * events and calls setContext. The static open method finds the tool window named "JRebel",
 * selects a tab by display name, and activates the window.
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
	/**
	 * Each factory instance has its own map; a key looks like "Panel@demo" for a tab named Panel
	 * in a project named demo.
	 */
	private Map<String, ToolwindowContext> map = new HashMap<String, ToolwindowContext>();

	@Override
	public void createToolWindowContent(@NotNull final Project project, @NotNull ToolWindow toolWindow) {
		// Turning off auto-hide keeps the window open when focus moves elsewhere.
		toolWindow.setAutoHide(false);
		Content content = makeModuleWindow(project, toolWindow);
		toolWindow.getContentManager().addContent(content);
	}
	
	public static void open(@Nullable Project project, @NotNull String tabName) {
		if (project == null) {
			// With no project given, it falls back to the project the platform guesses is current.
			project = ProjectUtil.guessCurrentProject(null);
		}
		ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
		if (toolWindowManager == null) {
			log.error("Could not get ToolWindowManager");
			return;
		}
		ToolWindow toolWindow = toolWindowManager.getToolWindow("JRebel");
		if (toolWindow == null) {
			log.error("Cannot locate JRebel ToolWindow");
			return;
		}
		for (Content content : toolWindow.getContentManager().getContents()) {
			String name = content.getDisplayName();
			// If no tab matches, the selection is left as it is, and the window is still
			// activated.
			if (tabName.equals(name)) {
				toolWindow.getContentManager().setSelectedContent(content);
				break;
			}
		}
		toolWindow.activate(null, true);
	}

	@NotNull
	private Content makeModuleWindow(@NotNull final Project project, @NotNull ToolWindow toolWindow) {
		JRebelModuleWindow moduleWindow = new JRebelModuleWindow(project, toolWindow);
		Content content = new ContentImpl(moduleWindow.getPanel(), "Panel", true);
		map.put(getKey(project, content), moduleWindow);
		// A new listener is registered each time this method runs on the tool window.
		toolWindow.getContentManager().addContentManagerListener(new ContentManagerAdapter() {

			@Override
			public void selectionChanged(ContentManagerEvent event) {
				// Only add operations trigger setContext; other selection changes are ignored.
				if (event.getOperation().equals(ContentManagerEvent.ContentOperation.add)) {
					ToolwindowContext context = map.get(getKey(project, event.getContent()));
					// Content not created by this factory has no map entry, so nothing happens for
					// it.
					if (context != null) context.setContext();
				}
			}
		});
		return content;
	}

	private String getKey(Project project, Content content) {
		return content.getDisplayName() + "@" + project.getName();
	}
}
