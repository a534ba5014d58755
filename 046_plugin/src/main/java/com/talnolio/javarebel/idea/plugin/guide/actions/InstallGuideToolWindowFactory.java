/*
 * Builds the JRebel setup guide tool window and decides whether it should appear. makeGuideWindow
 * connects one ToolWindowListener to both the window's ancestor events and GuideModel, and removes
 * both links when the project is disposed. registerManually registers the window in code, docked
 * on the right as a side tool, and fills it through createToolWindowContent. isApplicable allows
 * the window only while the guide is unfinished and not disabled.
 */
package com.talnolio.javarebel.idea.plugin.guide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentImpl;
import com.talnolio.javarebel.idea.plugin.guide.ui.InstallGuideWindow;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class InstallGuideToolWindowFactory implements ToolWindowFactory {

  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {

    InstallGuideWindow installGuideWindow = makeGuideWindow(project);

    // With auto-hide off, the window stays open when focus moves elsewhere.
    toolWindow.setAutoHide(false);

    ContentManager contentManager = toolWindow.getContentManager();

    // The window has one content with no display name.
    Content content = new ContentImpl(installGuideWindow, null, false);
    contentManager.addContent(content);
  }

  static InstallGuideWindow makeGuideWindow(@NotNull Project project) {
    InstallGuideWindow content = new InstallGuideWindow(project);
    ToolWindowListener listener = new ToolWindowListener(content);
    content.addAncestorListener(listener);

    GuideModel.getInstance().addListener(listener);

    // GuideModel is reached through getInstance(), so without this disposal it would keep a
    // listener that references the window after the project closes.
    Disposer.register(project, () -> {
      content.removeAncestorListener(listener);
      GuideModel.getInstance().removeListener(listener);
    });

    return content;
  }


  static ToolWindow registerManually(Project project) {
    ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
    // The builder is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
    ToolWindow toolWindow = toolWindowManager.registerToolWindow("JRebel Setup Guide", taskBuilder -> {
      taskBuilder.canCloseContent = false;
      taskBuilder.anchor = ToolWindowAnchor.RIGHT;
      taskBuilder.sideTool = true;

      taskBuilder.icon = RebelImage.GUIDE_TOOL_WINDOW.getIcon();
      return Unit.INSTANCE;
    });

    new InstallGuideToolWindowFactory().createToolWindowContent(project, toolWindow);

    return toolWindow;
  }

  @Override
  public boolean isApplicable(@NotNull Project o) {
    JRebelClientAdapter currentAdapter = JRebelClientAdapter.getInstance();
    // The adapter is checked by a substring of its class name. When a different adapter is
    // installed, the thread and adapter are printed to stdout and
    // IntellijJRebelClientAdapter.init() runs before GuideModel is read.
    if (currentAdapter != null && !currentAdapter.getClass().getName().contains("IntellijJRebelClientAdapter")) {
      Thread c = Thread.currentThread();
      System.out.println("InstallGuideToolWindowFactory.value() from thread ID=" + c.getId() + " name=" + c.getName());
      System.out.println("Current adapter is " + currentAdapter.toString());
      IntellijJRebelClientAdapter.init();
    }
    boolean guideCompleted = GuideModel.getInstance().isGuideCompleted();
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    boolean disabledInConfiguration = messenger.isDisabledInConfiguration();
    boolean disabledFromUi = messenger.isDisabledFromUi();

    // The window applies only when all three flags are false.
    return !guideCompleted && !disabledFromUi && !disabledInConfiguration;
  }
}
