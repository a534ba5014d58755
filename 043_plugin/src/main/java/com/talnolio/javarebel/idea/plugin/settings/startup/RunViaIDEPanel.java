/*
 * Shows the help page for starting a project from the IDE: a bold header, rocket and bug icons
 * beside two read-only HTML text panes, and a menu picture to their right. The constructor must
 * call $$$setupUI$$$ before init, because setupUI creates the panel, labels and panes and assigns
 * them to the fields, and init then dereferences those fields. init replaces the icons loaded from
 * the /icons resources with RebelImage icons and replaces the panes' HTML with the two constants.
 * StartupInfoPanel builds a new instance each time its IDE radio button is chosen and adds
 * getRootComponent() to its content area.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class RunViaIDEPanel {
    /**
     * Shown in runWithJRebelText by init; it differs from DEBUG_WITH_JREBEL_TEXT only in naming
     * the Run menu entry instead of the Debug one.
     */
    private static final String RUN_WITH_JREBEL_TEXT = "<html><head></head>\n"
        + "  <body style=\"font-family: Arial,serif; font-size: 12pt;\">\n"
        + "    <div>\n"
        + "      <strong>Run with JRebel</strong>\n"
        + "    </div>\n"
        + "    <p style=\"margin-top: 0\">\n"
        + "      Open <strong>Run</strong> &gt; <strong>Run with JRebel</strong> to \n"
        + "      launch the current project with JRebel. Doing this will add the JRebel \n"
        + "      agent to the JVM startup parameters.\n"
        + "    </p>\n"
        + "  </body></html>";
    private static final String DEBUG_WITH_JREBEL_TEXT = "<html><head></head>\n"
        + "  <body style=\"font-family: Arial,serif; font-size: 12pt;\">\n"
        + "    <div>\n"
        + "      <strong>Debug with JRebel</strong>\n"
        + "    </div>\n"
        + "    <p style=\"margin-top: 0\">\n"
        + "      Open <strong>Run</strong> &gt; <strong>Debug with JRebel</strong> to \n"
        + "      launch the current project with JRebel. Doing this will add the JRebel \n"
        + "      agent to the JVM startup parameters.\n"
        + "    </p>\n"
        + "  </body></html>";

    private JPanel rootComponent;
    private JTextPane runWithJRebelText;
    private JLabel runWithJRebelIcon;
    private JLabel debugWithJRebelIcon;
    private JTextPane debugWithJRebelText;
    private JLabel runMenuImage;

    // the container for this panel
    private final StartupInfoPanel parent;

    public RunViaIDEPanel(StartupInfoPanel parent) {
        this.parent = parent;
        // Must run first: init dereferences the fields that $$$setupUI$$$ assigns, so swapping the
        // two calls would throw a NullPointerException.
        $$$setupUI$$$();
        init();
    }

    private void init() {
        runMenuImage.setIcon(RebelImage.LAUNCHER_MENU.getIcon());
        runWithJRebelIcon.setIcon(RebelImage.ROCKET_40X40.getIcon());
        debugWithJRebelIcon.setIcon(RebelImage.BUG_40X40.getIcon());

        // The pane's content type is already text/html from setupUI, so this markup is rendered as
        // HTML rather than shown as source.
        runWithJRebelText.setText(RUN_WITH_JREBEL_TEXT);
        debugWithJRebelText.setText(DEBUG_WITH_JREBEL_TEXT);
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    // builds the form layout
    private void $$$setupUI$$$() {
        JPanel root = new JPanel();
        rootComponent = root;
        // Six rows and four columns: row 0 is the header, rows 2 and 4 hold the run and debug
        // entries, rows 1 and 3 are spacers, and row 5 is filler; -1 gaps use the layout's default
        // spacing.
        root.setLayout(new GridLayoutManager(6, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        root.setOpaque(true);

        JLabel headerLabel = new JLabel();
        headerLabel.setText("Use the JRebel launcher buttons to run projects with JRebel.");
        Font headerFont = headerLabel.getFont();
        headerLabel.setFont(new Font(headerFont.getName(), Font.BOLD, headerFont.getSize()));
        // Column span 4 lets the header run across the full width above both entries and the menu
        // picture.
        root.add(headerLabel, new GridConstraints(0, 0, 1, 4, 8, 0, 0, 0, null, null, null));
        // This filler in the bottom row takes up leftover vertical space, so the content stays at
        // the top.
        root.add(new Spacer(), new GridConstraints(5, 0, 1, 2, 0, 2, 1, 6, null, null, null));

        JTextPane runText = new JTextPane();
        runWithJRebelText = runText;
        runText.setText("<html>\n  <head>\n    \n  </head>\n  <body>\n  </body>\n</html>\n");
        runText.setMargin(new Insets(0, 3, 3, 3));
        runText.setContentType("text/html");
        runText.setOpaque(false);
        runText.setEditable(false);
        runText.setAutoscrolls(false);
        // Row 2, column 1: right of the rocket icon at column 0, with a preferred size of 250 by
        // 50.
        root.add(runText, new GridConstraints(2, 1, 1, 1, 0, 3, 7, 3, null, new Dimension(250, 50), null));

        JLabel runIcon = new JLabel();
        runWithJRebelIcon = runIcon;
        runIcon.setText("");
        // Replaced in init by RebelImage.ROCKET_40X40.
        runIcon.setIcon(new ImageIcon(getClass().getResource("/icons/rocket_40x40.png")));
        root.add(runIcon, new GridConstraints(2, 0, 1, 1, 9, 0, 0, 0, null, null, null));

        JLabel debugIcon = new JLabel();
        debugWithJRebelIcon = debugIcon;
        debugIcon.setText("");
        debugIcon.setIcon(new ImageIcon(getClass().getResource("/icons/bug_40x40.png")));
        debugIcon.setOpaque(true);
        root.add(debugIcon, new GridConstraints(4, 0, 1, 1, 9, 0, 0, 0, null, null, null));

        JTextPane debugText = new JTextPane();
        debugWithJRebelText = debugText;
        debugText.setText("<html>\n  <head>\n    \n  </head>\n  <body>\n  </body>\n</html>\n");
        debugText.setMargin(new Insets(0, 3, 3, 3));
        debugText.setContentType("text/html");
        debugText.setOpaque(false);
        debugText.setEditable(false);
        debugText.setAutoscrolls(false);
        debugText.setInheritsPopupMenu(false);
        root.add(debugText, new GridConstraints(4, 1, 1, 1, 0, 3, 6, 2, null, new Dimension(250, 50), null));

        // A fixed 15 px row 3 separates the run entry in row 2 from the debug entry in row 4.
        root.add(new Spacer(),
                new GridConstraints(3, 1, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 15), new Dimension(-1, 15)));
        // The trailing 1 is the indent argument, and the preferred height of 5 px puts a small gap
        // under the header.
        root.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 5), null, 1));

        JLabel menuImage = new JLabel();
        runMenuImage = menuImage;
        menuImage.setText("");
        menuImage.setIcon(new ImageIcon(getClass().getResource("/icons/menu_launcher.png")));
        // Row span 3 covers rows 2 to 4, so the menu picture at column 3 sits beside both the run
        // and debug entries.
        root.add(menuImage, new GridConstraints(2, 3, 3, 1, 9, 0, 0, 0, null, null, null));

        root.add(new Spacer(),
                new GridConstraints(4, 2, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 15), new Dimension(-1, 15)));
        root.add(new Spacer(),
                new GridConstraints(2, 2, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 15), new Dimension(-1, 15)));
    }

    public JComponent $$$getRootComponent$$$() {
        return rootComponent;
    }
}
