package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The layout is one column of links at grid column 1. The logo spans columns 0 and 1, and filler
 * panels take up the spare space.
 */
public class AboutEditor {
  private JLabel logoLabel;
  private JPanel rootPanel;
  private JHyperLabel hlabelChangeLog;
  private JHyperLabel hlabelDocumentation;
  private JHyperLabel hlabelForum;
  private JHyperLabel hlabelEmail;
  private JHyperLabel hlabelEULA;
  private JLabel labelVersion;

  public AboutEditor() {
    // Must run first. The field calls below would throw NullPointerException on the still-null
    // labels.
    setupUI();
    logoLabel.setText("");
    logoLabel.setIcon(JRebelIcons.JR_LOGO);
    // This only works while the text set in setupUI contains the "${version}" placeholder. Without
    // it, replace leaves the text unchanged.
    labelVersion.setText(labelVersion.getText().replace("${version}", JRebelIdeaPlugin.getVersion()));

  }
  
  public JPanel getRootComponent() {
    return rootPanel;
  }

    private void createUIComponents() {
        hlabelChangeLog = new JHyperLabel();
        hlabelDocumentation = new JHyperLabel();
        hlabelForum = new JHyperLabel();
        hlabelEmail = new JHyperLabel();
        hlabelEULA = new JHyperLabel();

        hlabelChangeLog.setLink("https://vendor.example/software/jrebel/download/changelog/6-x/#intellij");
        hlabelEULA.setLink("https://vendor.example/software/eula/");
        hlabelDocumentation.setLink("http://manuals.vendor.example/jrebel/");
        hlabelForum.setLink("http://vendor.example/forums/forum/jrebel/");
        hlabelEmail.setLink("mailto:support@vendor.example");
    }

    private void setupUI() {
        // Must run before the hyperlink labels are used below, because they are created only in
        // this call.
        createUIComponents();
        JPanel panel1 = new JPanel();
        rootPanel = panel1;
        panel1.setLayout(new GridBagLayout());
        // Only an empty 15-pixel margin, with no title text.
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15), null, 0, 0, null, null));
        final JLabel label1 = new JLabel();
        logoLabel = label1;
        label1.setText("LOGO");
        label1.setVerticalAlignment(1);
        label1.setVerticalTextPosition(1);
        label1.setHorizontalAlignment(0);
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        // In GridBagConstraints, 17 is WEST and fill 3 is VERTICAL, so the logo sits on the left
        // and stretches vertically.
        gbc.anchor = 17;
        gbc.fill = 3;
        panel1.add(label1, gbc);
        final JLabel label2 = new JLabel();
        labelVersion = label2;
        label2.setText("Version ${version}, ©2009-2016 Example Vendor");
        Font label2Font = label2.getFont();
        label2.setFont(new Font(label2Font.getName(), label2Font.getStyle(), label2Font.getSize()));
        label2.setHorizontalAlignment(2);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = 1;
        gbc.insets = new Insets(10, 0, 15, 0);
        panel1.add(label2, gbc);
        JHyperLabel changeLogLabel = hlabelChangeLog;
        changeLogLabel.setText("JRebel change log");
        changeLogLabel.setHorizontalAlignment(2);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.fill = 2;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel1.add(changeLogLabel, gbc);
        final JHyperLabel jHyperLabel2 = hlabelDocumentation;
        jHyperLabel2.setText("Documentation");
        jHyperLabel2.setHorizontalAlignment(2);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        // Rows come from gridy, not from the order of add calls. The EULA label added last still
        // appears at row 3, between the change log and documentation.
        gbc.gridy = 4;
        gbc.fill = 2;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel1.add(jHyperLabel2, gbc);
        final JHyperLabel jHyperLabel3 = hlabelForum;
        jHyperLabel3.setText("Forum");
        jHyperLabel3.setHorizontalAlignment(2);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.fill = 2;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel1.add(jHyperLabel3, gbc);
        final JHyperLabel jHyperLabel4 = hlabelEmail;
        jHyperLabel4.setText("support@vendor.example");
        jHyperLabel4.setHorizontalAlignment(2);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 6;
        gbc.fill = 2;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel1.add(jHyperLabel4, gbc);
        final JPanel panel2 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 7;
        // This very large weight makes the empty row 7 take nearly all extra height, which keeps
        // the links packed at the top.
        gbc.weighty = 100000.0;
        gbc.fill = 1;
        panel1.add(panel2, gbc);
        final JPanel panel3 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 0;
        // The large weight on the empty column 2 takes the extra width, so column 1 stays at its
        // preferred size on the left.
        gbc.weightx = 10000.0;
        gbc.fill = 1;
        gbc.ipady = 7;
        panel1.add(panel3, gbc);
        final JHyperLabel jHyperLabel5 = hlabelEULA;
        jHyperLabel5.setText("End-user license agreement");
        jHyperLabel5.setHorizontalAlignment(2);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.fill = 2;
        gbc.insets = new Insets(0, 0, 2, 0);
        panel1.add(jHyperLabel5, gbc);
    }

    /**
     * Returns the same panel as getRootComponent.
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }
}
