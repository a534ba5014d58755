package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.actions.GenerateRebelAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.facet.table.ExplicitServersTableView;
import com.talnolio.javarebel.idea.plugin.facet.table.InstanceServersTable;
import com.talnolio.javarebel.idea.plugin.facet.table.InstanceServersTableModel;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.common.util.IdeStringUtils;

public class JRebelFacetTab extends FacetEditorTab {

    private static final Log log = Log.getInstance(JRebelFacetTab.class);
    private static final AtomicReference<Module> selectExplicitOptionForModule = new AtomicReference<Module>();
    private JPanel rootPane;
    private JCheckBox enableRebelCheckBox;
    private JLabel link;
    private JRadioButton offRadioButton;
    private JRadioButton useInstanceServersRadioButton;
    private JRadioButton useExplicitServersRadioButton;
    private JCheckBox deleteFilesCheckBox;
    private JPanel tablePanel;

    private Module module;
    private final IntellijIdeModule ideModule;
    private RemoteXML remoteXML;
    private RebelXML rebelXML;
    private JPanel remoteServersSection;
    private ExplicitServersTableView explicitServersTableView;
    private final FacetRemoteServersInitState facetRemoteServersInitState;

    private static final String KEY_OFF = "panelOff";
    private static final String KEY_INSTANCE = "panelInstance";
    private static final String KEY_EXPLICIT = "panelExplicit";

    private final List<JComponent> subpanelComponents;

    public JRebelFacetTab(FacetEditorContext editorContext) {
        $$$setupUI$$$();
        subpanelComponents = new ArrayList<JComponent>();
        JRebelFacet facet = (JRebelFacet) editorContext.getFacet();
        JRebelFacetAction.saveFacet(facet);
        this.module = editorContext.getModule();
        this.ideModule = new IntellijIdeModule(module);
        this.remoteXML = RemoteXML.getInstance(module);
        this.rebelXML = RebelXML.getInstance(module);
        // Initial server state decides which radio buttons can be enabled
        this.facetRemoteServersInitState = getFacetRemoteServersInitialState();
        addGuiUpdateListenersToButtons();
        init();
        refreshVisuals();
        useInstanceServersRadioButton.setText(getProjectRadioTitle());
    }

    private FacetRemoteServersInitState getFacetRemoteServersInitialState() {
        if (!hasWorkspaceServers()) {
            RemoteServerConfigurations.ServerSelection serverSelection = RemoteServerConfigurations.getInstance().getServerSelection(ideModule);
            switch (serverSelection) {
                case OFF:
                    return FacetRemoteServersInitState.NO_SERVERS_OFF;
                case INSTANCE:
                    return FacetRemoteServersInitState.NO_SERVERS_INSTANCE;
                default:
                    log.error("Unexpected initial server selection " + serverSelection);
            }
        }
        return FacetRemoteServersInitState.HAS_SERVERS;
    }

    private String getProjectRadioTitle() {
        List<RemoteServerConfiguration> servers = RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers();
        String displayFormat = "Use active remote servers (%s)";
        if (servers.isEmpty()) {
            return String.format(displayFormat, "no servers configured");
        } else if (servers.size() <= 2) {
            StringBuilder sb = new StringBuilder();
            for (RemoteServerConfiguration server : servers) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(server.getNameOrUrl());
            }
            return String.format(displayFormat, IdeStringUtils.ellipsify(sb.toString()));
        } else {
            return String.format(displayFormat, servers.size() + " selected");
        }
    }

    private void addGuiUpdateListenersToButtons() {
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshVisuals();
            }
        };
        UiUtil.addActionListener(listener, enableRebelCheckBox, offRadioButton, useInstanceServersRadioButton, useExplicitServersRadioButton);
    }

    private void init() {
        if (!isRemoteServerSupportEnabled()) {
            offRadioButton.setSelected(true);
        } else {
            RemoteServerConfigurations.ServerSelection serverSelection = RemoteServerConfigurations.getInstance().getServerSelection(ideModule);
            switch (serverSelection) {
                case OFF:
                    offRadioButton.setSelected(true);
                    break;
                case INSTANCE:
                    useInstanceServersRadioButton.setSelected(true);
                    break;
                case EXPLICIT_INSTANCE:
                    useExplicitServersRadioButton.setSelected(true);
                    break;
                default:
                    log.error("Unexpected server selection " + serverSelection);
            }
        }
        deleteFilesCheckBox.setSelected(RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule));
        enableRebelCheckBox.setSelected(rebelXML.getFile().exists());
        remoteServersSection = createServersTableSection();
        GridConstraints gridConstraints = new GridConstraints();
        gridConstraints.setAnchor(GridConstraints.ANCHOR_WEST);
        tablePanel.add(remoteServersSection, gridConstraints);
    }

    /**
     * Creates panel/card switching layout with panel for each option.
     */
    private JPanel createServersTableSection() {
        JPanel wrapper = new JPanel(new CardLayout());
        wrapper.add(createOffServersPanel(), KEY_OFF);
        wrapper.add(createInstanceServersPanel(), KEY_INSTANCE);
        wrapper.add(createExplicitServersPanel(), KEY_EXPLICIT);
        return wrapper;
    }

    private static boolean hasWorkspaceServers() {
        return !RemoteServerConfigurations.getInstance().getInstanceServers().isEmpty();
    }

    @NotNull
    private JPanel createOffServersPanel() {
        JPanel panel;
        if (hasWorkspaceServers()) {
            panel = new JPanel();
        } else {
            panel = createPaddedBoxLayoutPanel();
            // If no servers are defined, show the appropriate message
            JLabel label = createLabelWithStyle("<html>Add remote servers from Settings > JRebel > Remote Servers.</html>", Font.ITALIC);
            subpanelComponents.add(label);
            panel.add(label);
        }
        return panel;
    }

    private JPanel createInstanceServersPanel() {
        JPanel panel = createPaddedBoxLayoutPanel();
        JLabel sectionHeader = createLabelWithStyle("This project will be synchronized to all active remote servers", Font.BOLD);
        subpanelComponents.add(sectionHeader);
        panel.add(sectionHeader);
        panel.add(Box.createRigidArea(new Dimension(0, 10)));
        List<RemoteServerConfiguration> servers = RemoteServerConfigurations.getInstance().getSyncEnabledInstanceServers();

        if (servers.isEmpty()) {
            JLabel label = createLabelWithStyle("<html>You have no active JRebel remote servers. Configure and activate servers via Settings > JRebel > Remote Servers.</html>", Font.ITALIC);
            subpanelComponents.add(label);
            panel.add(label);
        } else {
            InstanceServersTableModel instanceServersTableModel = new InstanceServersTableModel(servers);
            JBTable instanceServersTable = new InstanceServersTable(instanceServersTableModel);
            instanceServersTable.getTableHeader().setReorderingAllowed(false);
            subpanelComponents.add(instanceServersTable);
            JScrollPane instanceScrollPane = ScrollPaneFactory.createScrollPane(instanceServersTable);
            panel.add(instanceScrollPane);
        }

        return panel;
    }

    private JPanel createExplicitServersPanel() {
        JPanel panel = createPaddedBoxLayoutPanel();
        JLabel label = createLabelWithStyle("Select specific remote servers for this project", Font.BOLD);
        subpanelComponents.add(label);
        panel.add(label);
        panel.add(Box.createRigidArea(new Dimension(0, 10)));
        explicitServersTableView = new ExplicitServersTableView(ideModule);
        subpanelComponents.add(explicitServersTableView.getDisableableComponent());
        panel.add(explicitServersTableView.getComponentForUI());
        return panel;
    }

    private JPanel createPaddedBoxLayoutPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        BoxLayout layout = new BoxLayout(panel, BoxLayout.PAGE_AXIS);
        panel.setLayout(layout);
        return panel;
    }

    private JLabel createLabelWithStyle(String msg, int style) {
        JLabel label = new JLabel(msg);
        label.setFont(label.getFont().deriveFont(style));
        return label;
    }

    private boolean isRemoteServerSupportEnabled() {
        return RemotingUtils.getInstance(module).isRemotingEnabled();
    }

    private static enum FacetRemoteServersInitState {
        NO_SERVERS_OFF,
        NO_SERVERS_INSTANCE,
        HAS_SERVERS
    }

    private void refreshVisuals() {
        boolean rebelEnabled = enableRebelCheckBox.isSelected();
        boolean remotingEnabled = rebelEnabled && !offRadioButton.isSelected();

        offRadioButton.setEnabled(rebelEnabled);
        useInstanceServersRadioButton.setEnabled(rebelEnabled && !FacetRemoteServersInitState.NO_SERVERS_OFF.equals(facetRemoteServersInitState));
        useExplicitServersRadioButton.setEnabled(rebelEnabled && FacetRemoteServersInitState.HAS_SERVERS.equals(facetRemoteServersInitState));
        UiUtil.setJComponentEnabled(rebelEnabled, subpanelComponents.toArray(new JComponent[0]));
        deleteFilesCheckBox.setEnabled(remotingEnabled);
        enableRebelCheckBox.setEnabled(new RebelXmlUtils(module).isRebelXmlAllowed() || enableRebelCheckBox.isSelected());

        //servers selection
        CardLayout layout = (CardLayout) remoteServersSection.getLayout();
        layout.show(remoteServersSection, getCardKeyForCurrentSelection());
    }

    @NotNull
    private String getCardKeyForCurrentSelection() {
        if (useInstanceServersRadioButton.isSelected()) {
            return KEY_INSTANCE;
        } else if (useExplicitServersRadioButton.isSelected()) {
            return KEY_EXPLICIT;
        }
        return KEY_OFF;
    }

    public String getDisplayName() {
        return "JRebel";
    }

    @NotNull
    public JComponent createComponent() {
        return rootPane;
    }

    public boolean isModified() {
        RemoteServerConfigurations.ServerSelection selection =
                RemoteServerConfigurations.getInstance().getServerSelection(ideModule);

        return
                rebelXML.getFile().exists() != enableRebelCheckBox.isSelected() ||
                        offRadioButton.isSelected() && isRemoteServerSupportEnabled() ||
                        useExplicitServersRadioButton.isSelected() ||
                        useInstanceServersRadioButton.isSelected() && !selection.equals(RemoteServerConfigurations.ServerSelection.INSTANCE) ||
                        deleteFilesCheckBox.isSelected() != RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule);
    }

    public void apply() throws ConfigurationException {
        boolean wasRemoting = isRemoteServerSupportEnabled();
        boolean wasRebel = rebelXML.getFile().exists();
        if (!wasRebel && enableRebelCheckBox.isSelected()) {
            GenerateRebelAction.conditionalGenerateRebelXml(module, false, true);
        }
        if (offRadioButton.isSelected()) {
            if (wasRemoting) {
                RemotingUtils.getInstance(module).deleteRemoting();
            }
        } else if (enableRebelCheckBox.isSelected()) {
            if (useExplicitServersRadioButton.isSelected()) {
                List<RemoteServerConfiguration> selectedServers = explicitServersTableView.getSelectedServers();
                if (selectedServers.isEmpty()) {
                    String message = String.format("Select at least one remote server for %s.", module.getName());
                    throw new ConfigurationException(message, "JRebel settings could not be saved");
                }
                RemoteServerConfigurations.getInstance().setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.EXPLICIT_INSTANCE);
                RemoteServerConfigurations.getInstance().setExplicitInstanceServers(ideModule, selectedServers);
            } else {
                // Use instance servers (default option)
                RemoteServerConfigurations.getInstance().setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.INSTANCE);
            }
            RemotingUtils.getInstance(module).initRemoting();
        }
        RemoteIdeStorageHelper.setDeleteUnindexedFiles(ideModule, deleteFilesCheckBox.isSelected());
        if (wasRebel && !enableRebelCheckBox.isSelected()) {
            RemotingUtils.getInstance(module).deleteRemoting();
            RebelXML.getInstance(module).delete();
        }
    }

    public void disposeUIResources() {
    }

    public void reset() {
        this.enableRebelCheckBox.setSelected(rebelXML.getFile().exists());
        switch (RemoteServerConfigurations.getInstance().getServerSelection(ideModule)) {
            case INSTANCE:
                useInstanceServersRadioButton.setSelected(true);
                break;
            case EXPLICIT_INSTANCE:
                useExplicitServersRadioButton.setSelected(true);
                break;
            default:
                offRadioButton.setSelected(true);
                break;
        }
        if (selectExplicitOptionForModule.compareAndSet(this.module, null)) {
            useExplicitServersRadioButton.setSelected(true);
            refreshVisuals();
        }
    }

    private void createUIComponents() {
        link = new JHyperLabel("What is it?", "http://docs.vendor.example/remoteserver/intellij.html");
    }

    /**
     * Makes the explicit servers option selected the next time the facet editor
     * of the given module is reset.
     */
    public static void selectExplicitOptionOnNextOpen(Module module) {
        selectExplicitOptionForModule.set(module);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection all
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        rootPane = new JPanel();
        rootPane.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        rootPane.add(panel1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, SystemColor.activeCaptionBorder));
        enableRebelCheckBox = new JCheckBox();
        loadButtonText(enableRebelCheckBox, ResourceBundle.getBundle("com/talnolio/javarebel/idea/plugin/JRebelBundle").getString("javarebel.facet.generate.xml"));
        panel1.add(enableRebelCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JSeparator separator1 = new JSeparator();
        panel1.add(separator1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("JRebel configuration");
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        rootPane.add(spacer2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
        rootPane.add(panel2, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("JRebel remote servers");
        panel2.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JSeparator separator2 = new JSeparator();
        panel2.add(separator2, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        offRadioButton = new JRadioButton();
        offRadioButton.setText("Off");
        panel2.add(offRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        link.setText("What is it?  ");
        link.setToolTipText("http://www.vendor.example/remoting/");
        panel2.add(link, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer3 = new Spacer();
        panel2.add(spacer3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        useInstanceServersRadioButton = new JRadioButton();
        useInstanceServersRadioButton.setText("Use all active remote servers");
        panel2.add(useInstanceServersRadioButton, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        deleteFilesCheckBox = new JCheckBox();
        deleteFilesCheckBox.setToolTipText("JRebel finds files from IDE workspace from folders mapped in rebel.xml");
        deleteFilesCheckBox.setText("When a file is not found in IDE workspace, remove it from remote deployment");
        panel2.add(deleteFilesCheckBox, new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        useExplicitServersRadioButton = new JRadioButton();
        useExplicitServersRadioButton.setText("Select specific remote servers for this module");
        panel2.add(useExplicitServersRadioButton, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        tablePanel = new JPanel();
        tablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        rootPane.add(tablePanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(offRadioButton);
        buttonGroup.add(useInstanceServersRadioButton);
        buttonGroup.add(useExplicitServersRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPane;
    }

    private void loadButtonText(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
