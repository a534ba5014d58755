/*
 * Builds a modal, fixed-size activation dialog whose center is a tabbed pane driven by a
 * TabsController, and whose bottom row holds the secondary, close and primary buttons of an
 * ActivationPanelButtonManager instead of the standard dialog buttons. The constructor creates the
 * button manager and the tabs controller before init(), because init() asks for the center and
 * south panels, and it calls postInit() only after that. The configuration button and the close
 * button both cancel the dialog, and dispose() then notifies every registered dispose listener.
 * While the dialog is open, callers may switch tabs or pass a licensing result to the tabs.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButtonManager;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

/**
 * Modal activation dialog of the IDE: the activation tabs, and below them the three buttons that
 * the shown tab configures.
 */
public class IdeaJRebelActivationDialog extends DialogWrapper {

  private static final Log log = Log.getInstance(IdeaJRebelActivationDialog.class);

  private final TabsController tabsController;

  private final ActivationPanelButtonManager buttonManager;

  private final JTabbedPane tabbedPanel = new JTabbedPane();

  /**
   * Copy-on-write, so a listener can be added while dispose() is iterating without a
   * ConcurrentModificationException.
   */
  private final List<ActionListener> disposeListeners = new CopyOnWriteArrayList<>();

  public IdeaJRebelActivationDialog(Frame owner, final JRebelActivationDialog.Controller controller, @Nullable TabsController.Page pageToOpen) {
    super(owner, true);
    // Fails early on a null controller, before any UI is built, because both the configuration
    // listener and the tabs controller call it.
    Assertions.assertNotNull("Controller must not be null", controller);

    // The configuration opens after this dialog is gone.
    ActionListener configurationListener = e -> {
      // The flag is saved first, so it is stored even if the controller call that follows throws.
      PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
      doCancelAction();
      controller.onJRebelConfigurationButtonClick();
    };
    // The second listener serves the close button and only cancels the dialog.
    buttonManager = ActivationPanelButtonManager.createForIDE(configurationListener, e -> doCancelAction());
    LicensingStatus status = Watcher.getLastLicensingStatus();
    // The tabs fill tabbedPanel and set up buttonManager's buttons, starting from the last
    // licensing status the Watcher reported.
    tabsController = new TabsController(tabbedPanel, buttonManager, controller, status, Watcher.isTrialRegistrationAPIAvailable(), -1);

    setTitle("Activate JRebel");
    setResizable(false);
    // init() builds the dialog from createCenterPanel() and createSouthPanel(), so tabsController
    // and buttonManager must already exist; postInit() runs once the panels are in place.
    init();
    tabsController.postInit();
    // With no page given, the tabs stay on whichever page the TabsController selected.
    if (pageToOpen != null) {
      switchToPage(pageToOpen);
    }
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return tabbedPanel;
  }

  /** The tab's own buttons take the place of the dialog's OK and Cancel. */
  @Override
  protected JComponent createSouthPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(buttonManager.secondaryButton);
    buttons.add(buttonManager.closeButton);
    buttons.add(buttonManager.primaryButton);
    panel.add(buttons, BorderLayout.EAST);
    return panel;
  }

  @NotNull
  @Override
  protected Action[] createActions() {
    // Empty, so DialogWrapper adds no OK or Cancel actions of its own, and closing goes through
    // the manager's buttons.
    return new Action[0];
  }

  public void switchToPage(TabsController.Page page) {
    tabsController.switchToPage(page);
  }

  /** Called with a null event once the dialog is disposed. */
  public void addDisposeListener(ActionListener listener) {
    disposeListeners.add(listener);
  }

  @Override
  public void dispose() {
    // The dialog is disposed first, so listeners run after it is gone; a failing listener is
    // logged and the remaining listeners still run.
    super.dispose();
    for (ActionListener listener : disposeListeners) {
      try {
        listener.actionPerformed(null);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /** Blocks until the dialog closes. */
  public void showDialog() {
    show();
  }

  /** Shows the result of an activation on the tab that started it. */
  public void setActivationLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setActivationLicenseStatus(licensingStatus);
  }
}
