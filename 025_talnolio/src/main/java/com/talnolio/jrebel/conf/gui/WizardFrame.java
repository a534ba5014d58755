/*
 * Main wizard window, with a location list on the left, one card per screen in a CardLayout, and a
 * navigation bar at the bottom. The constructor presets the IDE for launches that name one, builds
 * the screen titles and creates a NavigationContextImpl. initGUI then adds one card per title in
 * the same order, naming each card by its index. The frame listens to the context, so leaving a
 * screen requires that screen to validate, and each move shows the card for the new index.
 * Finishing validates and saves the config before the window is disposed; cancelling disposes it
 * without either step.
 */
package com.talnolio.jrebel.conf.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.wizard.IDE;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.gui.activation.ActivationPanel;
import com.talnolio.jrebel.conf.gui.activation.LicensePanel;
import com.talnolio.jrebel.conf.gui.agent.AgentPanel;
import com.talnolio.jrebel.conf.gui.application.ApplicationPanel;
import com.talnolio.jrebel.conf.gui.container.ServerPanel;
import com.talnolio.jrebel.conf.gui.ide.BriefIdePanel;
import com.talnolio.jrebel.conf.gui.ide.IdePanel;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.gui.util.SwingUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wizard main frame class.
 * 
 */
public class WizardFrame extends JFrame implements NavigationContext.NavigationListener, WizardContext {
  private static final long serialVersionUID = 1L;
  private static final Log log = LogFactory.getLog(WizardFrame.class);
  private LocationPanel locationPanel;
  private NavigationPanel navigationPanel;
  private JPanel cardPanel;
  private CardLayout cardLayout;

  private final NavigationContext navigationContext;
  private final WizardConfig config;
  private final WizardState wizardState;
  private final WizardLaunchContext launch;

  public WizardFrame(WizardConfig config) {
    this(config, WizardLaunchContext.NORMAL);
  }

  /**
   * Creates wizard main frame showing the wizard screens that fit the launch context.
   */
  public WizardFrame(WizardConfig config, WizardLaunchContext launchContext) {
    this.config = config;
    this.wizardState = config.getWizardState();
    this.launch = launchContext;

    // Presets the IDE in the shared wizard state for the launch contexts that name one; NORMAL
    // leaves it unchanged.
    if (WizardLaunchContext.ECLIPSE == launch)
      wizardState.setIDE(IDE.ECLIPSE);
    else if (WizardLaunchContext.MYECLIPSE == launch)
      wizardState.setIDE(IDE.MYECLIPSE);
    else if (WizardLaunchContext.IDEA == launch)
      wizardState.setIDE(IDE.INTELLIJ_10);
    else if (WizardLaunchContext.NETBEANS == launch)
      wizardState.setIDE(IDE.NETBEANS);

    // This title list and the cards added in initGUI must match in count and order, because a
    // screen index serves as a title index, a card name and a component index. A NORMAL launch
    // with activation gives eight screens, from Activation at 0 to Finish at 7. An Eclipse launch
    // drops Agent Settings and gives seven, with Finish at 6.
    List titles = new ArrayList();
    if (launchContext.isShowActivation()) {
      titles.add("Activation");
      titles.add("License");
    }
    titles.add("Choose settings");
    if (!launch.isIdeContext())
      titles.add("IDE Configuration");
    else
      titles.add(launch.getIdeName() + " Configuration");
    titles.add("Application Configuration");
    titles.add("Server Configuration");
    if (!launch.isIdeContext())
      titles.add("Agent Settings");
    titles.add("Finish");

    int startPage = 0;
    if (launch.isShowActivation()) {
      if (launch.isJumpToConfigure()) {
        // Index 2 is Choose settings, the first screen after Activation and License; without the
        // activation screens it is already at index 0.
        startPage = 2;
      }
    }
    this.navigationContext = new NavigationContextImpl(titles, startPage);
    initGUI();

    // center on screen
    setLocationRelativeTo(null);

    setVisible(true);
  }

  private void initGUI() {
    setTitle("JRebel Configuration Wizard");
    SwingUtil.initIcon(this);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    FormLayout thisLayout = new FormLayout("pref, fill:default:grow",
        "fill:default:grow, 5dlu, pref, 2dlu");
    JPanel container = new JPanel();
    container.setLayout(thisLayout);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(container, BorderLayout.CENTER);
    {
      // Created before the frame registers itself, so LocationPanel comes earlier in the context's
      // listener list and gets each veto and navigated call before the frame.
      locationPanel = new LocationPanel(navigationContext);
      container.add(locationPanel, new CellConstraints("1, 1, 1, 1, default, default"));
    }
    {
      cardPanel = new JPanel();
      cardLayout = new CardLayout();
      cardPanel.setLayout(cardLayout);

      int index = 0;

      if (launch.isShowActivation()) {
        // index++ names the cards "0", "1" and so on in insertion order, matching the component
        // index that navigated and validateCurrentPanel look up.
        cardPanel.add(new ActivationPanel(navigationContext, wizardState, launch), String
            .valueOf(index++));
        cardPanel.add(new LicensePanel(wizardState), String.valueOf(index++));
      }

      cardPanel.add(new SelectPanel(wizardState, !launch.isIdeContext()), String.valueOf(index++));
      if (!launch.isIdeContext())
        cardPanel.add(new IdePanel(wizardState), String.valueOf(index++));
      else
        cardPanel.add(new BriefIdePanel(wizardState), String.valueOf(index++));
      cardPanel.add(new ApplicationPanel(wizardState), String.valueOf(index++));
      cardPanel.add(new ServerPanel(wizardState), String.valueOf(index++));
      if (!launch.isIdeContext())
        cardPanel.add(new AgentPanel(config.getAgentConfig()), String.valueOf(index++));
      cardPanel.add(new FinishPanel(), String.valueOf(index++));
      container.add(cardPanel, new CellConstraints("2, 1, 1, 1, default, default"));
    }
    {
      navigationPanel = new NavigationPanel(this);
      getContentPane().add(navigationPanel, BorderLayout.PAGE_END);
    }

    setSize(1000, 700);
    // Shows the start card directly, since the start index produces no navigation event.
    navigated();
    navigationContext.addNavigationListener(this);
  }

  // Interface NavigationListener

  public void navigated() {
    cardLayout.show(cardPanel, String.valueOf(navigationContext.getCurrentIndex()));
    // getComponent by index relies on the cards having been added in index order.
    JPanel panel = (JPanel) cardPanel.getComponent(navigationContext.getCurrentIndex());
    if (panel instanceof LicensePanel) {
      // The hint is taken only when the License screen is shown; until then it stays parked in the
      // context.
      final LicensePanel.ActivationHint activationHint = navigationContext.getAndClearActivationHint();
      if (activationHint != null) {
        ((LicensePanel) panel).activationHint(activationHint);
      }
    }
  }

  public boolean veto() {
    // go calls veto before it updates the current index, so this validates the screen being left,
    // and an invalid screen blocks the move. Panels that are not Validatable never block.
    return !validateCurrentPanel();
  }

  /**
   * Validates currently displayed panel.
   * 
   * @return whether panel content is valid.
   */
  private boolean validateCurrentPanel() {
    JPanel panel = (JPanel) cardPanel.getComponent(navigationContext.getCurrentIndex());
    if (panel instanceof Validatable) {
      return ((Validatable) panel).validateFields();
    } else {
      return true;
    }
  }

  // Interface WizardContext

  public NavigationContext getNavigation() {
    return navigationContext;
  }

  public void help() {
    Object component = cardPanel.getComponent(navigationContext.getCurrentIndex());
    if (component instanceof Helper) {
      ((Helper) component).help();
    } else {
      log.info("No help available");
    }
  }

  public void finsih() {
    close(true);
  }

  public void cancel() {
    close(false);
  }

  // Code

  /**
   * Closes the wizard, optionally saves the settings.
   * 
   * @param doSave
   *          whether to save the settings.
   */
  private void close(boolean doSave) {
    // Cancel skips both validation and saving; finish leaves the window open if validation or
    // saving fails.
    if (!doSave || validateCurrentPanel()) {
      if (!doSave || saveSettings()) {
        setVisible(false);
        dispose();
      }
    }
  }

  /**
   * Saves the settings.
   * 
   * @return whether saving succeeded or not.
   */
  private boolean saveSettings() {
    try {
      config.save();
      return true;
    } catch (FileNotFoundException e) {
      // A FileNotFoundException gets its own message naming the config file, and any other failure
      // goes to the generic error dialog. Both paths return false, so the window stays open.
      JOptionPane.showMessageDialog(this, "Cannot access file '" + config.getFile() + "'.",
          "Saving settings failed", JOptionPane.ERROR_MESSAGE);
    } catch (Exception e) {
      ErrorUtil.showError(this, e);
    }
    return false;
  }

}
