package com.talnolio.jrebel.conf.gui.container;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.talnolio.jrebel.conf.bus.Item;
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

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Guide for starting the server from the IDE chosen in the wizard state (page ide/ID.html beside
 * this class). The button switches to the manual guide.
 */
public class ServerIDEPanel extends JPanel implements ActionListener {

  private static final long serialVersionUID = 1L;

  private final WizardState wizardState;

  private JLabel title;

  private JButton switchToManualButton;

  private JEditorPane content;

  public ServerIDEPanel(WizardState wizardState) {
    this.wizardState = wizardState;
    initGUI();
  }

  private void initGUI() {
    this.setLayout(new FormLayout(
      "5dlu, fill:default:grow, 5dlu, pref, 5dlu",
      "2dlu, pref, 5dlu, fill:default:grow"));

    title = new JLabel();
    this.add(title, new CellConstraints("2, 2, 1, 1, default, default"));

    switchToManualButton = new JButton();
    switchToManualButton.setText("<html>&nbsp;&nbsp;Configure manually...&nbsp;&nbsp;</html>");
    switchToManualButton.addActionListener(this);
    this.add(switchToManualButton, new CellConstraints("4, 2, 1, 1, default, default"));

    JScrollPane scrollPane = new JScrollPane();
    this.add(scrollPane, new CellConstraints("2, 4, 3, 1, default, default"));
    content = new JEditorPane() {
      private static final long serialVersionUID = 1L;

      protected InputStream getStream(URL page) throws IOException {
        return VariableUtil.parseText(super.getStream(page));
      }
    };
    scrollPane.setViewportView(content);
    content.setContentType("text/html; charset=UTF-8");
    content.setEditable(false);
    content.addHyperlinkListener(HyperlinkHandler.getInstance());
    content.addMouseListener(new PopupListener());

    updateContent();

    wizardState.addListener(wizardStateListener);
  }

  private final WizardStateListener wizardStateListener = new WizardStateAdapter() {
    public void ideChanged(Item ide) {
      updateContent();
    }
  };

  public void actionPerformed(ActionEvent e) {
    if (switchToManualButton.equals(e.getSource())) {
      wizardState.setStartServerFromIDE(false);
    }
  }

  private void updateContent() {
    Item ide = wizardState.getIDE();
    title.setText("<html><h2>Server Configuration Guide: " + ide.getLabel() + "</h2></html>");

    // drop the cached stream so the page is reloaded even for the same URL
    content.getDocument().putProperty("stream", null);
    URL url = getClass().getResource("ide/" + ide.getId() + ".html");
    if (url != null) {
      try {
        content.setPage(url);
      } catch (IOException e) {
        ErrorUtil.showError(this, e);
      }
    } else {
      content.setText("<h2>" + ide + " guide unavailable</h2>");
    }
    content.setCaretPosition(0);
  }
}
