/*
 * Lets the user pick Java version, operating system and server from three combo boxes, writes each
 * pick into the shared WizardState, and shows a bundled HTML guide named by the three chosen ids.
 * Each loaded page passes through VariableUtil.parseText before the editor reads it.
 * wizardStateListener copies state changes back into the combos, rebuilds the server list when the
 * Java version changes, and reloads the guide. The acting flag stops combo events fired during
 * such updates from re-entering actionPerformed while a user action is still being handled.
 */
package com.talnolio.jrebel.conf.gui.container;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.JavaVersion;
import com.talnolio.jrebel.conf.bus.wizard.OperatingSystem;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateAdapter;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateListener;
import com.talnolio.jrebel.conf.gui.HyperlinkHandler;
import com.talnolio.jrebel.conf.gui.menu.PopupListener;
import com.talnolio.jrebel.conf.gui.util.ErrorUtil;
import com.talnolio.jrebel.conf.util.VariableUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerManualPanel extends JPanel implements ActionListener {

  private static final long serialVersionUID = 1L;

  private static final Log log = LogFactory.getLog(ServerManualPanel.class);

  private final WizardState wizardState;

  private JButton switchToIdeButton;

  private JEditorPane content;

  private JComboBox javaVersionSelect;

  private JComboBox operatingSystemSelect;

  private JComboBox serverSelect;

  private DefaultComboBoxModel serverSelectModel;

  /**
   * True only while actionPerformed is handling an event; any action event arriving in that window
   * is dropped.
   */
  private boolean acting;

  public ServerManualPanel(WizardState wizardState) {
    this.wizardState = wizardState;
    initGUI();
  }

  private void initGUI() {
    // Row 2 holds the fixed title and the IDE button, row 4 the settings form across columns 2 to
    // 4, and the growing row 6 the guide.
    FormLayout thisLayout = new FormLayout(
      "5dlu, fill:default:grow, 5dlu, pref, 5dlu",
      "2dlu, pref, 1dlu, pref, 5dlu, fill:default:grow");
    this.setLayout(thisLayout);

    {
      JLabel title = new JLabel();
      this.add(title, new CellConstraints("2, 2, 1, 1, default, default"));
      title.setText("<html><h2>Server Configuration Guide: Manual</h2></html>");
    }

    {
      switchToIdeButton = new JButton();
      this.add(switchToIdeButton, new CellConstraints("4, 2, 1, 1, default, default"));
      switchToIdeButton.setText("<html>&nbsp;&nbsp;&nbsp;&nbsp;Configure in IDE...&nbsp;&nbsp;&nbsp;&nbsp;</html>");
      switchToIdeButton.addActionListener(this);
    }
    {
      JPanel settingPanel = new JPanel();
      FormLayout layout = new FormLayout(
        "pref, 5dlu, fill:default:grow",
        "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
      settingPanel.setLayout(layout);
      this.add(settingPanel, new CellConstraints("2, 4, 3, 1, default, default"));
      {
        JLabel text = new JLabel();
        text.setText("<html>Choose your server settings:</html>");
        settingPanel.add(text, new CellConstraints("1, 1, 3, 1, default, default"));
      }
      {
        JLabel javaSelectLabel = new JLabel();
        javaSelectLabel.setText("Java Version:");
        settingPanel.add(javaSelectLabel, new CellConstraints("1, 3, 1, 1, default, default"));
        ComboBoxModel javaSelectModel = new DefaultComboBoxModel(JavaVersion.ALL);
        javaVersionSelect = new JComboBox();
        javaVersionSelect.setModel(javaSelectModel);
        // The initial selection is set before the listener is added, here and for the other two
        // combos, so it does not reach actionPerformed.
        javaVersionSelect.setSelectedItem(wizardState.getJavaVersion());
        javaVersionSelect.addActionListener(this);
        settingPanel.add(javaVersionSelect, new CellConstraints("3, 3, 1, 1, default, default"));
      }
      {
        JLabel osLabel = new JLabel();
        osLabel.setText("Operating System:");
        settingPanel.add(osLabel, new CellConstraints("1, 5, 1, 1, default, default"));
        ComboBoxModel osSelectModel = new DefaultComboBoxModel(OperatingSystem.ALL);
        operatingSystemSelect = new JComboBox();
        operatingSystemSelect.setModel(osSelectModel);
        operatingSystemSelect.setSelectedItem(wizardState.getOperatingSystem());
        operatingSystemSelect.addActionListener(this);
        settingPanel.add(operatingSystemSelect, new CellConstraints("3, 5, 1, 1, default, default"));
      }
      {
        JLabel containerLabel = new JLabel();
        containerLabel.setText("Server:");
        settingPanel.add(containerLabel, new CellConstraints("1, 7, 1, 1, default, default"));
        // Filled from the state's current server list; updateServerSelect later refills this same
        // model in place when the Java version changes.
        serverSelectModel = new DefaultComboBoxModel(wizardState.getServersAvailable());
        serverSelect = new JComboBox();
        serverSelect.setModel(serverSelectModel);
        serverSelect.setSelectedItem(wizardState.getServer());
        serverSelect.addActionListener(this);
        serverSelect.setMaximumRowCount(15);
        settingPanel.add(serverSelect, new CellConstraints("3, 7, 1, 1, default, default"));
      }
    }
    {
      JScrollPane scrollPane = new JScrollPane();
      this.add(scrollPane, new CellConstraints("2, 6, 3, 1, default, default"));
      {
        // Overridden so every page loaded by setPage is run through VariableUtil.parseText before
        // the HTML is parsed.
        content = new JEditorPane() {
          private static final long serialVersionUID = 1L;

          protected InputStream getStream(java.net.URL page) throws IOException {
            return VariableUtil.parseText(super.getStream(page));
          }
        };
        scrollPane.setViewportView(content);
        content.setContentType("text/html; charset=UTF-8");
        content.setEditable(false);
        content.addHyperlinkListener(HyperlinkHandler.getInstance());
        content.addMouseListener(new PopupListener());
      }
    }

    this.setSize(500, 500);

    // The page is loaded first; the listener is then called by hand to set the button's visibility
    // once, before it is registered for later changes.
    updateContent();

    wizardStateListener.ideChanged(wizardState.getIDE());

    wizardState.addListener(wizardStateListener);
  }

  private final WizardStateListener wizardStateListener = new WizardStateAdapter() {

    // The button shows only while WizardState says the server can be started from the chosen IDE.
    public void ideChanged(Item ide) {
      switchToIdeButton.setVisible(wizardState.isStartContainerFromIDESupported());
    }

    public void javaVersionChanged(Item javaVersion) {
      javaVersionSelect.setSelectedItem(javaVersion);
      // A new Java version can change which servers are offered, so the list is rebuilt before the
      // guide is reloaded.
      updateServerSelect();
      updateContent();
    }

    public void operatingSystemChanged(Item operatingSystem) {
      operatingSystemSelect.setSelectedItem(operatingSystem);
      updateContent();
    }

    public void serverChanged(Item server) {
      serverSelect.setSelectedItem(server);
      updateContent();
    }
  };

  /**
   * Synchronized locks are re-entrant on the same thread, so the acting check, not synchronized,
   * is what drops nested calls. Selection changes made while one event is handled, such as
   * rebuilding the server list, fire further action events that return at once. The finally block
   * clears the flag even if a handler throws.
   */
  public synchronized void actionPerformed(ActionEvent e) {
    if (acting) {
      return;
    }
    acting = true;
    try {
      Object source = e.getSource();
      if (javaVersionSelect.equals(source)) {
        onJavaVersionSelect();
      } else if (operatingSystemSelect.equals(source)) {
        onOperatingSystemSelect();
      } else if (serverSelect.equals(source)) {
        onServerSelect();
      } else if (switchToIdeButton.equals(source)) {
        // Only records the choice; ServerPanel's listener shows its IDE card on
        // startServerFromIDEChanged.
        wizardState.setStartServerFromIDE(true);
      }
    } finally {
      acting = false;
    }
  }

  /**
   * The old server is read before setJavaVersion because the new version may bring a different
   * server list. If the old server is still in the model, say at index 2, the combo is pointed at
   * index 2, and any event that fires is dropped because acting is set. Otherwise the first entry
   * of the new list becomes the server in WizardState.
   */
  private void onJavaVersionSelect() {
    Item oldServer = wizardState.getServer();
    Item javaVersion = (Item)javaVersionSelect.getSelectedItem();
    wizardState.setJavaVersion(javaVersion);
    int index = serverSelectModel.getIndexOf(oldServer);
    if (index != -1) {
      serverSelect.setSelectedIndex(index);
    } else {
      Item server = (Item)serverSelectModel.getElementAt(0);
      wizardState.setServer(server);
    }
  }

  private void onOperatingSystemSelect() {
    Item operatingSystem = (Item)operatingSystemSelect.getSelectedItem();
    wizardState.setOperatingSystem(operatingSystem);
  }

  private void onServerSelect() {
    Item server = (Item)serverSelect.getSelectedItem();
    // Skips null, which the combo reports when its model has been emptied or has no selection.
    if (server != null) {
      wizardState.setServer(server);
    }
  }

  private void updateServerSelect() {
    // Empties and refills the shared model in place, so serverSelect keeps its model and listener;
    // the selection is not restored here.
    serverSelectModel.removeAllElements();
    Item[] servers = wizardState.getServersAvailable();
    for (int i = 0; i < servers.length; i++) {
      serverSelectModel.addElement(servers[i]);
    }
  }

  private void updateContent() {
    // drop the cached stream so the page is reloaded even for the same URL
    content.getDocument().putProperty("stream", null);

    Item javaVersion = wizardState.getJavaVersion();
    Item operatingSystem = wizardState.getOperatingSystem();
    Item server = wizardState.getServer();

    // Looks for an OS-specific page first: with ids j, s and o it tries j/s/o.html, and only if
    // that is missing, j/s/index.html, both relative to this class's package.
    String name = javaVersion.getId() + "/" + server.getId() + "/" + operatingSystem.getId() + ".html";
    URL url = getClass().getResource(name);

    // if specific OS was not found, get OS generic page
    if (url == null) {
      name = javaVersion.getId() + "/" + server.getId() + "/index.html";
      url = getClass().getResource(name);
    }

    if (url != null) {
      if (log.isDebugEnabled())
        log.debug("URL: " + url);
      try {
        content.setPage(url);
      } catch (IOException e) {
        ErrorUtil.showError(this, e);
      }
    } else {
      if (log.isDebugEnabled())
        log.error("Resource not found: " + name);
      // Neither page exists, so a heading naming all three choices replaces the previous page.
      content.setText("<h2>" + javaVersion + " " + operatingSystem + " " + server + " guide unavailable</h2>");
    }
    content.setCaretPosition(0);
  }
}
