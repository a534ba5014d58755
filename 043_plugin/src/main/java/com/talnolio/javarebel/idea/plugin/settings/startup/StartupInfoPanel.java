package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsState;
import com.talnolio.javarebel.idea.plugin.settings.startup.pluto.ListPanel;
import com.talnolio.javarebel.idea.plugin.settings.startup.pluto.RunRemoteServerManualPanel;
import com.talnolio.javarebel.idea.plugin.settings.startup.pluto.RunViaCLIPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;

public class StartupInfoPanel {
    private JPanel rootComponent;

    private JRadioButton runViaIDERadioButton;
    private JRadioButton runUsingCLIRadioButton;
    private JRadioButton runOnARemoteRadioButton;
    private JLabel howDoYouRunLabel;
    private JPanel runInfoContentPanel;
    private JSeparator separator;


    /**
     * The array index is the value stored as the startup radio selection, so the order IDE, CLI,
     * REMOTE must stay fixed; reordering would change what saved indices mean.
     */
    private StartupSelection[] startupSelections;

    public StartupInfoPanel() {
        $$$setupUI$$$();
        init();
    }

    private void init() {
        // the default startup selections and the order to go about presenting them
        startupSelections = new StartupSelection[]{
                new StartupSelection(runViaIDERadioButton, PreferencesHelper.StartupScenario.IDE),
                new StartupSelection(runUsingCLIRadioButton, PreferencesHelper.StartupScenario.CLI),
                new StartupSelection(runOnARemoteRadioButton, PreferencesHelper.StartupScenario.REMOTE)
        };

        // set the default by getting the saved value from the IntelliJ model.
        setSelectedRadio(JRebelSettingsState.getSettings().getSettingsStartupRadioSelection());

        // One listener is shared by all three buttons.
        final ActionListener radioButtonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // save upon selection
                saveRadioButtonPosition();

                updateRunInfoPanel();
            }
        };
        // init all the action listeners on the radio buttons
        for (StartupSelection selection : startupSelections) {
            selection.button.addActionListener(radioButtonListener);
        }
        updateRunInfoPanel();
    }

    /**
     * Save the current path for the selected Start up method.
     * This goes through the sub panels and saves the path of the first
     * List Panel found; other panels are skipped.
     */
    public void saveCurrentPathForActivePanel() {
        // Only direct children of the content panel are searched, and only the first ListPanel is
        // saved. When none is present, nothing is written.
        ListPanel currentListPanel = null;

        // get all the components from the selected startup method type
        for (Component c : runInfoContentPanel.getComponents()) {
            if (c instanceof ListPanel) {
                currentListPanel = (ListPanel) c;
                break;
            }
        }

        // if we have a current list portion showing
        if (currentListPanel != null) {
            // stash off the current entry for the type selected
            currentListPanel.saveCurrentPath();
        }
    }

    /**
     * Called whenever a radio button has changed state.
     * The saved entry is updated and then the container clears out the panel
     * and sets the selected startup method's run panel view.
     */
    private void updateRunInfoPanel() {

        // stash off the current entry for the type selected
        saveCurrentPathForActivePanel();

        // clear out whatever panel was there previously
        runInfoContentPanel.removeAll();

        String alignment = BorderLayout.CENTER;

        // A new panel is built on every change, so entered state survives a switch only through
        // saveCurrentPath().
        if (runViaIDERadioButton.isSelected()) {
            // if it's the IDE panel, then add it to the center
            RunViaIDEPanel runViaIDEPanel = new RunViaIDEPanel(this);
            runInfoContentPanel.add(runViaIDEPanel.getRootComponent(), alignment);
        } else if (runOnARemoteRadioButton.isSelected()) {
            // if it's a remote server panel, then add it to the center
            runInfoContentPanel.add(new RunRemoteServerManualPanel(this), alignment);
        } else if (runUsingCLIRadioButton.isSelected()) {
            // if it's a local CLI panel, then add it to the center
            runInfoContentPanel.add(new RunViaCLIPanel(this), alignment);
        } else {
            runInfoContentPanel.removeAll();
        }

        // Revalidate after the remove and add so the replaced child gets laid out.
        runInfoContentPanel.revalidate();
        runInfoContentPanel.doLayout();
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    /**
     * Note this invokes the radio's doClick() method, which fires the
     * button's action listeners.
     */
    private void setSelectedRadio(int selectedRadio) {
        if (selectedRadio >= startupSelections.length || selectedRadio < 0) {
            selectedRadio = 0;  // some error, force the first to be selected
        }
        startupSelections[selectedRadio].button.doClick();
    }

    /**
     * @return selected radio in the button group or 0 if it cannot be found
     */
    public int getSelectedRadio() {
        for (int i = 0; i < startupSelections.length; i++) {
            if (startupSelections[i].button.isSelected()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Fetches the saved radio position from the model and sets the UI to the saved value
     */
    public void restoreRadioButtonPosition() {
        setSelectedRadio(JRebelSettingsState.getSettings().getSettingsStartupRadioSelection());
    }

    /**
     * Gets the current radio position and updates the model with the UI
     * Also calls the save of the current path on the pane.
     */
    public void saveRadioButtonPosition() {
        // update the current prefs model with the user's directories selected
        saveCurrentPathForActivePanel();

        // persist the selected tab into the preferences
        saveSelectedTabToPrefs();

        JRebelSettingsState.getSettings().setSettingsStartupRadioSelection(getSelectedRadio());
    }

    /**
     * If no button is selected the scenario is left unchanged, while the index saved afterwards is
     * still 0.
     */
    private void saveSelectedTabToPrefs() {
        // persist the selection from the startup methods to the preferences model
        for (StartupSelection selection : startupSelections) {
            if (selection.button.isSelected()) {
                // update the preferences with the current selection
                PreferencesHelper.saveIdeStartupScenario(selection.scenario);
                return;
            }
        }

    }

    // builds the form layout
    private void $$$setupUI$$$() {
        JPanel root = new JPanel();
        rootComponent = root;
        // Four rows: the label, the radio buttons, the separator, and then the content panel in
        // row 3, which grows in both directions to take the remaining space.
        root.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

        Container radioContainer = new JPanel();
        // Three radio buttons plus a spacer in column 3 that takes the leftover width.
        radioContainer.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        root.add(radioContainer, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));

        JRadioButton ideButton = new JRadioButton();
        runViaIDERadioButton = ideButton;
        ideButton.setText("Run via IDE");
        ideButton.setToolTipText("Learn how to run your servers and applications with JRebel within the IDE.");
        // This is only the initial state; init() replaces it with the saved selection.
        ideButton.setSelected(true);
        ideButton.setName("rebel.run.via.ide");
        radioContainer.add(ideButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

        JRadioButton cliButton = new JRadioButton();
        runUsingCLIRadioButton = cliButton;
        cliButton.setText("Run locally from command line");
        cliButton.setToolTipText("Generate and review startup scripts for servers launched from outside the IDE on local machine. JRebel startup parameter has to be present in the server startup script.");
        cliButton.setName("rebel.run.locally.cli");
        radioContainer.add(cliButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));

        JRadioButton remoteButton = new JRadioButton();
        runOnARemoteRadioButton = remoteButton;
        remoteButton.setText("Run on a remote server or VM");
        remoteButton.setToolTipText("Generate and review startup scripts for servers launched on a remote machine. JRebel startup parameter has to be present in the remote server startup script.");
        remoteButton.setName("rebel.run.remote.server.or.vm");
        radioContainer.add(remoteButton, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
        radioContainer.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));

        JLabel runLabel = new JLabel();
        howDoYouRunLabel = runLabel;
        runLabel.setText("How do you run your server or application?");
        Font labelFont = runLabel.getFont();
        runLabel.setFont(new Font(labelFont.getName(), Font.BOLD, labelFont.getSize()));
        root.add(runLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

        JPanel contentPanel = new JPanel();
        runInfoContentPanel = contentPanel;
        // BorderLayout with CENTER placement lets each swapped-in panel fill the area.
        contentPanel.setLayout(new BorderLayout(0, 0));
        contentPanel.setName("rebel.run.info.content.panel");
        root.add(contentPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 7, 7, null, null, null));

        JSeparator contentSeparator = new JSeparator();
        separator = contentSeparator;
        root.add(contentSeparator, new GridConstraints(2, 0, 1, 1, 0, 3, 6, 0, null, null, null));

        // Grouping makes the selection exclusive, so at most one branch in updateRunInfoPanel
        // matches.
        ButtonGroup group = new ButtonGroup();
        group.add(ideButton);
        group.add(cliButton);
        group.add(remoteButton);
    }

    public JComponent $$$getRootComponent$$$() {
        return rootComponent;
    }


    /**
     * Pairs a radio button with the startup scenario that is written to the preferences when that
     * button is selected.
     */
    private static class StartupSelection {
        JRadioButton button;
        PreferencesHelper.StartupScenario scenario;

        private StartupSelection(JRadioButton button, PreferencesHelper.StartupScenario scenario) {
            this.button = button;
            this.scenario = scenario;
        }
    }
}
