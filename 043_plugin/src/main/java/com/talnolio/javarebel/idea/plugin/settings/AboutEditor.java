/*
 * Builds the About panel on a GridBagLayout. The logo sits across the top, the version line and
 * five hyperlink labels are stacked in column 1, and two empty spacer panels soak up the spare
 * room. The constructor first runs $$$setupUI$$$, which creates the link labels through
 * createUIComponents and lays everything out. Only then does it swap in the logo icon and the real
 * version. getRootComponent and $$$getRootComponent$$$ both return the same root panel.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AboutEditor {

  private JLabel logoLabel;
  private JPanel rootPanel;
  private JHyperLabel hlabelChangeLog;
  private JHyperLabel hlabelDocumentation;
  private JHyperLabel hlabelForum;
  private JHyperLabel hlabelEmail;
  private JLabel labelVersion;
  private JHyperLabel hlabelEULA;

  public AboutEditor() {
    // Must come first: every field is null until this runs, and the lines below use them.
    $$$setupUI$$$();
    logoLabel.setText("");
    logoLabel.setIcon(RebelImage.JR_LOGO.getIcon());
    // Fills the ${version} placeholder written by the layout code; a version string of 7.1 turns
    // "Version ${version}, …" into "Version 7.1, …".
    labelVersion.setText(labelVersion.getText().replace("${version}", JRebelIdeaPlugin.getVersion()));
  }

  public JPanel getRootComponent() {
    return rootPanel;
  }

  /**
   * Creates the five hyperlink labels and sets their targets. $$$setupUI$$$ calls this before
   * setting their text and adding them, since those calls would hit null fields otherwise.
   */
  private void createUIComponents() {
    hlabelChangeLog = new JHyperLabel();
    hlabelDocumentation = new JHyperLabel();
    hlabelForum = new JHyperLabel();
    hlabelEmail = new JHyperLabel();
    hlabelEULA = new JHyperLabel();

    hlabelChangeLog.setLink("https://vendor.example/software/jrebel/download/changelog/7-x/#intellij");
    hlabelEULA.setLink("https://vendor.example/software/eula/");
    hlabelDocumentation.setLink("http://manuals.vendor.example/jrebel/");
    hlabelForum.setLink("http://vendor.example/forums/forum/jrebel/");
    hlabelEmail.setLink("mailto:support@vendor.example");
  }

  private void $$$setupUI$$$() {
    createUIComponents();
    rootPanel = new JPanel();
    rootPanel.setLayout(new GridBagLayout());
    rootPanel.setName("rebel.panel.about");
    rootPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    logoLabel = new JLabel();
    logoLabel.setVerticalAlignment(1);
    logoLabel.setText("LOGO");
    logoLabel.setVerticalTextPosition(1);
    logoLabel.setHorizontalAlignment(0);
    GridBagConstraints gbc;
    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    // Spans columns 0 and 1, anchored WEST (17) and filled VERTICAL (3) within its cell.
    gbc.gridwidth = 2;
    gbc.anchor = 17;
    gbc.fill = 3;
    rootPanel.add(logoLabel, gbc);
    labelVersion = new JLabel();
    Font labelVersionFont = labelVersion.getFont();
    labelVersion.setFont(new Font(labelVersionFont.getName(), labelVersionFont.getStyle(), labelVersionFont.getSize()));
    labelVersion.setText("Version ${version}, ©2009-2017 Vendor");
    labelVersion.setHorizontalAlignment(2);
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.fill = 1;
    // Ten pixels above and fifteen below separate the version line from the logo and from the link
    // list.
    gbc.insets = new Insets(10, 0, 15, 0);
    rootPanel.add(labelVersion, gbc);
    hlabelChangeLog.setText("JRebel changelog");
    hlabelChangeLog.setHorizontalAlignment(2);
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.fill = 2;
    gbc.insets = new Insets(0, 0, 2, 0);
    rootPanel.add(hlabelChangeLog, gbc);
    hlabelDocumentation.setText("Documentation");
    hlabelDocumentation.setHorizontalAlignment(2);
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 4;
    gbc.fill = 2;
    gbc.insets = new Insets(0, 0, 2, 0);
    rootPanel.add(hlabelDocumentation, gbc);
    hlabelForum.setText("Forum");
    hlabelForum.setHorizontalAlignment(2);
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 5;
    gbc.fill = 2;
    gbc.insets = new Insets(0, 0, 2, 0);
    rootPanel.add(hlabelForum, gbc);
    hlabelEmail.setText("support@vendor.example");
    hlabelEmail.setHorizontalAlignment(2);
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 6;
    gbc.fill = 2;
    gbc.insets = new Insets(0, 0, 2, 0);
    rootPanel.add(hlabelEmail, gbc);
    final JPanel spacer1 = new JPanel();
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 7;
    // The very large weighty gives this row-7 spacer nearly all spare height, so the rows above
    // stay packed at the top.
    gbc.weighty = 100000.0;
    gbc.fill = 1;
    rootPanel.add(spacer1, gbc);
    final JPanel spacer2 = new JPanel();
    gbc = new GridBagConstraints();
    gbc.gridx = 2;
    gbc.gridy = 0;
    // Likewise this column-2 spacer takes almost all spare width, so columns 0 and 1 keep their
    // preferred widths on the left.
    gbc.weightx = 10000.0;
    gbc.fill = 1;
    gbc.ipady = 7;
    rootPanel.add(spacer2, gbc);
    hlabelEULA.setText("End-user license agreement");
    hlabelEULA.setHorizontalAlignment(2);
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    // Lands in row 3, between the changelog and documentation links, even though it is added last,
    // because GridBag places by gridy rather than by insertion order.
    gbc.gridy = 3;
    gbc.fill = 2;
    gbc.insets = new Insets(0, 0, 2, 0);
    rootPanel.add(hlabelEULA, gbc);
  }

  public JComponent $$$getRootComponent$$$() {
    return rootPanel;
  }

}
