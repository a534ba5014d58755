/*
 * Wizard panel that asks for a server home directory and reports whether the typed path names an
 * existing file or folder. $$$setupUI$$$ builds the Swing tree. The constructor then wires two
 * change sources into notifyListeners: typing in the text field and the browse dialog.
 * notifyListeners calls every registered ActionListener with a null event. Callers register
 * through addListener, poll isReady to decide whether the step may advance, and may replace the
 * status label through setServerText; textToFile is the one path-to-File check that both the
 * browse action and isReady rely on.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.JRebelFileChooser;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;

public class ChooseServerForm {

    /**
     * Padding in pixels that createUIComponents applies to all four sides of the root panel.
     */
    public static final int BORDER_DIST = 10;

    /**
     * Shared by all instances; it receives errors from the browse action when the current path
     * cannot be canonicalized or turned into a URL.
     */
    private static Log log = LoggerManager.getInstance().getLogger("Intellij UI");

    private final Project project;
    private JPanel rootComponent;
    private JLabel serverText;
    private JTextPane enableJRebelOnServersTextPane;
    private TextFieldWithBrowseButton serverField;

    /**
     * Listeners run in the order they were added; duplicates are kept, so a listener added twice
     * runs twice per change.
     */
    private LinkedList<ActionListener> listeners;

    public ChooseServerForm(Project project, WizardData data) {
        // Must run first: it creates rootComponent, serverField, serverText and the text pane,
        // which the following lines dereference, so moving it later gives a NullPointerException.
        $$$setupUI$$$();
        listeners = new LinkedList<ActionListener>();
        this.project = project;
        // A null background makes the read-only text pane take its parent's background, so the
        // heading does not look like an input box.
        enableJRebelOnServersTextPane.setBackground(null);
        serverField.addActionListener(createBrowseButtonAction());
        // DocumentAdapter routes inserts, removals and attribute changes to textChanged, so
        // listeners are fired on every keystroke and not only on committed values.
        serverField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {

            @Override
            protected void textChanged(
                    final DocumentEvent e) {
                notifyListeners();
            }
        });
        // Replaces the placeholder "Label" text set in $$$setupUI$$$; callers update it later
        // through setServerText.
        serverText.setText("No valid server home selected");
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    private void createUIComponents() {
        rootComponent.setBorder(BorderFactory.createEmptyBorder(BORDER_DIST, BORDER_DIST, BORDER_DIST, BORDER_DIST));
    }

    public void addListener(ActionListener onchange) {
        listeners.add(onchange);
    }

    /**
     * Listeners get a null ActionEvent, so they must read state from the form (for example
     * isReady) rather than from the event.
     */
    public void notifyListeners() {
        for (ActionListener listener : listeners) {
            listener.actionPerformed(null);
        }
    }

    public void setServerText(String text) {
        serverText.setText(text);
    }

    /**
     * Returns a File only when the path in the field exists on disk; a missing path, or any
     * exception raised while checking it, yields null.
     */
    public File textToFile() {
        try {
            File server = new File(serverField.getText());
            if (server.exists()) {
                return server;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the browse handler. It seeds the chooser with the canonical path of the current entry
     * when that path exists, otherwise with an empty start directory. The second
     * FileChooserDescriptor flag limits selection to folders. A listener that calls
     * notifyListeners and the current entry as a virtual file, or null, are both passed to
     * JRebelFileChooser.chooseFile.
     */
    private ActionListener createBrowseButtonAction() {
        return new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    String lastDirectory = "";
                    File lastFile = textToFile();
                    if (lastFile != null) {
                        // A canonicalization failure is only logged; the chooser still opens, with
                        // an empty start directory.
                        try {
                            lastDirectory = lastFile.getCanonicalPath();
                        } catch (IOException ex) {
                            log.error(ex);
                        }
                    }
                    ActionListener fireListeners = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            notifyListeners();
                        }
                    };
                    JRebelFileChooser.chooseFile(
                            new FileChooserDescriptor(false, true, false, false, false, false),
                            serverField.getTextField(),
                            lastDirectory,
                            fireListeners,
                            null,
                            project,
                            lastFile != null ? VfsUtil.findFileByURL(lastFile.toURI().toURL()) : null);
                } catch (MalformedURLException ex) {
                    // Thrown by toURL while building the preselected file; it is logged and no
                    // chooser opens for this click.
                    log.error(ex);
                }
            }
        };
    }

    /**
     * True only when the field is non-empty and textToFile finds an existing path. Example: an
     * existing "/opt/server" gives true; the same text after that folder is deleted gives false.
     */
    public boolean isReady() {
        if (serverField.getText().isEmpty()) {
            return false;
        }
        File server = textToFile();
        if (server != null) {
            return true;
        }
        return false;
    }

    /**
     * Builds the components and layout of the form.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        rootComponent = new JPanel();
        // Six rows by three columns: row 0 is the heading text pane, 1 a separator, 2 the prompt
        // label, 3 the path field, 4 the status label, and 5 spacers that absorb extra space.
        rootComponent.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JSeparator separator1 = new JSeparator();
        rootComponent.add(separator1, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        rootComponent.add(spacer1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Choose server home directory:");
        rootComponent.add(label1, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        serverText = new JLabel();
        serverText.setText("Label");
        rootComponent.add(serverText, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        rootComponent.add(spacer2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        enableJRebelOnServersTextPane = new JTextPane();
        enableJRebelOnServersTextPane.setText("Enable JRebel on servers which are not started from Intellij IDEA.");
        enableJRebelOnServersTextPane.setEnabled(true);
        Font enableJRebelOnServersTextPaneFont = enableJRebelOnServersTextPane.getFont();
        enableJRebelOnServersTextPane.setFont(new Font(enableJRebelOnServersTextPaneFont.getName(), Font.BOLD, enableJRebelOnServersTextPaneFont.getSize()));
        enableJRebelOnServersTextPane.setEditable(false);
        // Spans all three columns with a preferred size of 150 by 50 pixels, which gives the
        // wrapped heading room.
        rootComponent.add(enableJRebelOnServersTextPane, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, 50), null));
        serverField = new TextFieldWithBrowseButton();
        rootComponent.add(serverField, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel as getRootComponent.
        return rootComponent;
    }
}
