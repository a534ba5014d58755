package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PluginSettingsEditor {

    private static final Logger LOG = Logger.getInstance("#com.talnolio.javarebel.idea.plugin.PluginSettingsEditor");

    private JPanel rootComponent;

    private JTextField rebelLocationTextField;

    private JButton browseButton;

    private JButton launchConfWizardButton;

    private JButton launchAgentSettingsButton;

    private JCheckBox notifications;

    private JCheckBox embedded;

    @Nullable private File lastDirectory;

    public PluginSettingsEditor() {
        $$$setupUI$$$();
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseForFile(rebelLocationTextField);
            }
        });
        launchConfWizardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LaunchAppUtil.launchConfigWizard(getJavaRebelPath());
            }
        });
        launchAgentSettingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LaunchAppUtil.launchAgentSettings(getJavaRebelPath());
            }
        });
        embedded.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyEmbeddedLogic();
            }
        });
    }

    private void applyEmbeddedLogic() {
        boolean disable = !embedded.isSelected();
        rebelLocationTextField.setEditable(disable);
        rebelLocationTextField.setEnabled(disable);
        browseButton.setEnabled(disable);
    }

    private void browseForFile(@NotNull JTextField target) {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);

        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().endsWith(".jar");
            }

            public String getDescription() {
                return "*.jar";
            }
        });

        if ("".equals(target.getText()) && lastDirectory != null) {
            chooser.setCurrentDirectory(lastDirectory);
        } else {
            File selectedDir = new File(target.getText());
            chooser.setCurrentDirectory(selectedDir.getParentFile());
            chooser.setSelectedFile(selectedDir);
        }

        int result = chooser.showOpenDialog(rootComponent);
        if (result == JFileChooser.APPROVE_OPTION) {
            target.setText(chooser.getSelectedFile().getAbsolutePath());
        }
        lastDirectory = chooser.getCurrentDirectory();
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    public boolean isModified(@NotNull PluginSettings prev) {
        return !getJavaRebelPath().equals(prev.getJavaRebelPath()) || getNotifications() != prev.isNotifications()
            || isEmbedded() != prev.isEmbedded();
    }

    public void checkConfig() throws ConfigurationException {
        String javaRebelPath = getJavaRebelPath();
        if ("".equals(javaRebelPath.trim()) || !new File(javaRebelPath).exists()) {
            throw new ConfigurationException("JRebel was not found from \"" + javaRebelPath + "\"");
        }
    }

    /** Set fields from model */
    public void importFrom(@NotNull PluginSettings in) {
        setJavaRebelPath(in.getJavaRebelPath());
        setNotifications(in.isNotifications());
        setEmbedded(in.isEmbedded());
        applyEmbeddedLogic();
    }

    /** Set model from fields */
    public void exportTo(@NotNull PluginSettings out) {
        out.setJavaRebelPath(getJavaRebelPath());
        out.setNotifications(getNotifications());
        out.setEmbedded(isEmbedded());
    }

    @NotNull
    private String getJavaRebelPath() {
        if (isEmbedded()) {
            String rebelPath = EmbeddedJRebelPath.getRebelPath();
            if (rebelPath != null) {
                return rebelPath;
            }
        } else {
            String text = rebelLocationTextField.getText();
            if (text != null) {
                return text;
            }
        }
        throw new IllegalStateException();
    }

    private void setJavaRebelPath(@NotNull String selectedPath) {
         rebelLocationTextField.setText(selectedPath);
    }

    public boolean isEmbedded() {
        return embedded.isSelected();
    }

    public void setEmbedded(boolean useEmbedded) {
        this.embedded.setSelected(useEmbedded);
    }

    private boolean getNotifications() {
        return notifications.isSelected();
    }

    private void setNotifications(boolean selected) {
        notifications.setSelected(selected);
    }

    /** Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        JPanel mainPanel;
        mainPanel = new JPanel();
        rootComponent = mainPanel;
        mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        JPanel notificationsPanel;
        notificationsPanel = new JPanel();
        notificationsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        notificationsPanel.setEnabled(true);
        mainPanel.add(notificationsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        JCheckBox notificationsBox;
        notificationsBox = new JCheckBox();
        notifications = notificationsBox;
        notificationsBox.setToolTipText("Enables baloon popups for the stats, license information, etc");
        notificationsBox.setText("Enable JRebel notifications");
        notificationsPanel.add(notificationsBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        notificationsPanel.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        JPanel launchPanel;
        launchPanel = new JPanel();
        launchPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(launchPanel, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        JLabel wizardLabel;
        wizardLabel = new JLabel();
        wizardLabel.setText("JRebel Configuration Wizard to learn more about various configuration options");
        launchPanel.add(wizardLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer3 = new Spacer();
        launchPanel.add(spacer3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        JLabel agentLabel;
        agentLabel = new JLabel();
        agentLabel.setText("Agent Settings to change the way JRebel behaves");
        launchPanel.add(agentLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JButton wizardButton;
        wizardButton = new JButton();
        launchConfWizardButton = wizardButton;
        wizardButton.setText("Launch");
        launchPanel.add(wizardButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JButton agentButton;
        agentButton = new JButton();
        launchAgentSettingsButton = agentButton;
        agentButton.setText("Launch");
        launchPanel.add(agentButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer4 = new Spacer();
        launchPanel.add(spacer4, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        JPanel setupPanel;
        setupPanel = new JPanel();
        setupPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(setupPanel, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        setupPanel.setBorder(BorderFactory.createTitledBorder(null, "JRebel setup", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        JLabel locationLabel;
        locationLabel = new JLabel();
        locationLabel.setText("JRebel location");
        setupPanel.add(locationLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JTextField locationField;
        locationField = new JTextField();
        rebelLocationTextField = locationField;
        setupPanel.add(locationField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        JButton browse;
        browse = new JButton();
        browseButton = browse;
        browse.setText("Browse...");
        setupPanel.add(browse, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        JCheckBox embeddedBox;
        embeddedBox = new JCheckBox();
        embedded = embeddedBox;
        embeddedBox.setText("Use embedded JRebel version");
        setupPanel.add(embeddedBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootComponent;
    }
}
