/*
 * Summary panel for the confirmation step. It shows the detected server type and version, the Java
 * version in use, the domains to be patched and the files that will change, or a red error message
 * in their place. The WizardData given to the constructor is read again on each updateData call,
 * so the form reflects the wizard's current state rather than a snapshot. updateData and setError
 * both clear the domain and file lists before writing, so either may be called repeatedly, and the
 * later call decides what is shown.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.openapi.project.Project;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.serversetup.ide.Domain;
import com.talnolio.serversetup.updater.exceptions.CantProcessDomainException;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

import org.zeroturnaround.common.util.HtmlUtils;

public class ConfirmForm {

    private final Project project;
    /**
     * Shared wizard state, read for server info, JRE mode, domains and Java selection.
     */
    private final WizardData data;
    private JPanel rootComponent;
    private JPanel domainsPanel;
    private JPanel filesChangedPanel;
    private JLabel serverLabel;
    private JLabel javaLabel;

    public ConfirmForm(Project project, WizardData data) {
        this.project = project;
        this.data = data;
        // Builds the components; the layout overrides below need domainsPanel and
        // filesChangedPanel to exist already.
        $$$setupUI$$$();

        // GridLayout with 0 rows and 1 column stacks any number of added labels vertically, one
        // per row, with no grid constraints. It replaces the 1x1 GridLayoutManager set in
        // $$$setupUI$$$.
        filesChangedPanel.setLayout(new GridLayout(0, 1));
        domainsPanel.setLayout(new GridLayout(0, 1));

        // The parent is the scroll pane viewport set up in $$$setupUI$$$; a 100 by 30 minimum
        // keeps each list visible when the dialog is small.
        domainsPanel.getParent().setMinimumSize(new Dimension(100, 30));
        filesChangedPanel.getParent().setMinimumSize(new Dimension(100, 30));
    }

    private void createUIComponents() {

    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    /**
     * Rebuilds the summary from the given changes and the current WizardData. getCanonicalPath may
     * throw IOException, which propagates after both panels have already been cleared. The same
     * holds for exceptions from getJava in the domain loop, which sits outside any try.
     */
    public void updateData(List<ChangedFile> changes) throws IOException {
        filesChangedPanel.removeAll();
        domainsPanel.removeAll();
        serverLabel.setText("Server: " + data.getInfo().getType().displayName() + " " + data.getInfo().getVersion().versionAsString());
        for (ChangedFile change : changes) {
            // One label per changed file, showing its canonical destination path.
            filesChangedPanel.add(new JLabel(change.getDestinationFile().getCanonicalPath()));
        }

        try {
            // With one JRE per domain this shared line is left empty and versions appear per
            // domain below; otherwise the first domain's Java sets the line, as "Java " plus its
            // version number. An empty domain list or a missing JVM throws here; the exception is
            // printed and the label keeps its previous text.
            String javaVersion = data.isJrePerDomain() ? "" : "Java " + data.getJava(data.getDomains().get(0)).getJavaVersionNumber();
            javaLabel.setText(javaVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int domainsCount = 0;
        // Only enabled domains that report isRealDomain are listed and counted; the others are
        // skipped without notice.
        for (Domain domain : data.getEnabledDomains()) {
            if (domain.isRealDomain()) {
                // Example with per-domain JRE: a real domain whose location is named domain1 gets
                // the label "domain1 using Java " followed by its version number.
                String javaVersion = data.isJrePerDomain() ? " using Java " + data.getJava(domain).getJavaVersionNumber() : "";
                domainsCount++;
                domainsPanel.add(new JLabel(domain.location.getName() + javaVersion));
            }
        }
        // Shows a placeholder when no real domain remained, so the list is never blank after an
        // update.
        if (domainsCount == 0) {
            domainsPanel.add(new JLabel("No domains"));
        }
    }

    /**
     * Replaces the server line with the error in red HTML and empties both lists; javaLabel keeps
     * whatever it held. For CantProcessDomainException the failing domain root's name is appended,
     * e.g. "Error: <message>: domain1".
     */
    public void setError(Exception e) {
        String errorMsg;
        if (e instanceof CantProcessDomainException) {
            CantProcessDomainException err = (CantProcessDomainException) e;
            errorMsg = "Error: " + e.getMessage() + ": " + err.getDomainRoot().getName();
        } else {
            errorMsg = "Error: " + e.getMessage();
        }
        serverLabel.setText(HtmlUtils.html(HtmlUtils.color(errorMsg, Color.RED)));
        domainsPanel.removeAll();
        filesChangedPanel.removeAll();
    }

    /**
     * Builds the components and layout of the form.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        rootComponent = new JPanel();
        // Ten rows, one column: 0 title, 1 server label, 2 Java label, 3 separator, 4 domains
        // caption, 5 domains scroll pane, 6 separator, 7 files caption, 8 files scroll pane, 9
        // vertical spacer.
        rootComponent.setLayout(new GridLayoutManager(10, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Confirm changes to the server scripts");
        Font label1Font = label1.getFont();
        label1.setFont(new Font(label1Font.getName(), Font.BOLD, label1Font.getSize()));
        rootComponent.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        rootComponent.add(spacer1, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JSeparator separator1 = new JSeparator();
        rootComponent.add(separator1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JSeparator separator2 = new JSeparator();
        rootComponent.add(separator2, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        serverLabel = new JLabel();
        serverLabel.setText("server");
        rootComponent.add(serverLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Patched domains:");
        rootComponent.add(label2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText("Patched files:");
        rootComponent.add(label3, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        rootComponent.add(scrollPane1, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        scrollPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        filesChangedPanel = new JPanel();
        filesChangedPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // Puts the file list in a scrolling viewport; that viewport is the parent whose minimum
        // size the constructor sets.
        scrollPane1.setViewportView(filesChangedPanel);
        filesChangedPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JScrollPane scrollPane2 = new JScrollPane();
        rootComponent.add(scrollPane2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        scrollPane2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        domainsPanel = new JPanel();
        domainsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        scrollPane2.setViewportView(domainsPanel);
        domainsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        javaLabel = new JLabel();
        javaLabel.setText("java");
        rootComponent.add(javaLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel as getRootComponent.
        return rootComponent;
    }
}
