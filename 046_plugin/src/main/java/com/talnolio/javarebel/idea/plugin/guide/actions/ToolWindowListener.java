package com.talnolio.javarebel.idea.plugin.guide.actions;

import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;
import com.talnolio.javarebel.idea.plugin.guide.ui.InstallGuideWindow;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Follows one guide window: it counts as open while it is shown (which the guide's statistics
 * report), and it shows each change of the guide model.
 */
class ToolWindowListener implements AncestorListener, GuideModel.Listener {

  private final InstallGuideWindow window;

  ToolWindowListener(InstallGuideWindow window) {
    this.window = window;
  }

  @Override
  public void ancestorAdded(AncestorEvent event) {
    GuideModel.getInstance().getMessenger().incrementOpenCount();
    GuideModel.getInstance().getMessenger().guideOpened();
    window.refreshPanels(GuideModel.getInstance().isGuideCompleted());
  }

  @Override
  public void ancestorRemoved(AncestorEvent event) {
    GuideModel.getInstance().getMessenger().guideClosed();
    GuideModel.getInstance().getMessenger().decrementOpenCount();
  }

  @Override
  public void ancestorMoved(AncestorEvent event) {
  }

  @Override
  public void dataUpdated(boolean requestSuccessPanel) {
    window.refreshPanels(requestSuccessPanel);
  }
}
