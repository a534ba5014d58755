/*
 * Swaps between the IDE and manual server guides, both built on the same WizardState and held in
 * one CardLayout. update shows the IDE card only when the state says starting the container from
 * the chosen IDE is both supported and chosen; otherwise it shows the manual card. It reruns
 * whenever the IDE or the start-from-IDE flag changes.
 */
package com.talnolio.jrebel.conf.gui.container;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.Helper;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.DocUtil;

import java.awt.CardLayout;

import javax.swing.JPanel;

public class ServerPanel extends JPanel implements Helper {

  private static final long serialVersionUID = 1L;

  /**
   * Card names shared by add and cardLayout.show.
   */
  private static final String IDE = "IDE";

  private static final String MANUAL = "Manual";

  private final WizardState wizardState;

  private CardLayout cardLayout;

  public ServerPanel(WizardState wizardState) {
    this.wizardState = wizardState;
    initGUI();
  }

  private void initGUI() {
    cardLayout = new CardLayout();
    setLayout(cardLayout);

    add(new ServerIDEPanel(wizardState), IDE);
    add(new ServerManualPanel(wizardState), MANUAL);

    update();

    wizardState.addListener(wizardStateListener);
  }

  private final WizardStateListener wizardStateListener = new WizardStateAdapter() {
    public void ideChanged(Item ide) {
      update();
    }

    public void startServerFromIDEChanged(boolean startServerFromIDE) {
      update();
    }
  };

  private void update() {
    // Supported but not chosen, or chosen but no longer supported after an IDE change, both show
    // MANUAL.
    cardLayout.show(this, wizardState.isStartContainerFromIDESupported() && wizardState.isStartServerFromIDE() ? IDE : MANUAL);
  }

  public void help() {
    try {
      DocUtil.openManual("server.html");
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
  }
}
