package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.table.ExplicitServersTableView;
import com.talnolio.javarebel.idea.plugin.facet.table.InstanceServersTable;
import com.talnolio.javarebel.idea.plugin.facet.table.InstanceServersTableModel;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations.ServerSelection;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Settings tab for remote server configurations in facet settings.
 */
public class RemoteServersTab extends AbstractJRebelTab {

  private static final Log log = Log.getInstance(RemoteServersTab.class);

  private static final AtomicReference<Module> selectExplicitOptionForModule = new AtomicReference<Module>();

  private JPanel rootPane;

  // if adding a new radio button change hacks in getFacetRemoteServersInitialState()

  private JLabel link;
  private JRadioButton offRadioButton;
  private JRadioButton useInstanceServersRadioButton;
  private JRadioButton useExplicitServersRadioButton;
  private JCheckBox deleteFilesCheckBox;

  private JPanel tablePanel;
  private JLabel howToImage;


  private Module module;
  private final IntellijIdeModule ideModule;

  private JPanel remoteServersSection;

  private ExplicitServersTableView explicitServersTableView;

  private final FacetRemoteServersInitState facetRemoteServersInitState;
  private static final String KEY_OFF = "panelOff";
  private static final String KEY_INSTANCE = "panelInstance";
  private static final String KEY_EXPLICIT = "panelExplicit";
  private final List<JComponent> subpanelComponents = new ArrayList<JComponent>();
  private final String howToTooltip;

  /**
   * Used to disable/enable instance/explicit/off radio button groupbox based on the JRebel on/off radiobutton.
   */
  private enum FacetRemoteServersInitState {

    /**
     * The server-selection of the currently open project facet is set to off, but no remote servers are configured in this workspace.
     * Distinct from HAS_SERVERS because "use instance servers" is not an option.
     */
    NO_SERVERS_OFF,

    /**
     * The server-selection is set to use the instance servers (active servers for all workspace projects), but no remote servers are
     * configured in this workspace. "Use instance servers" stays selectable.
     */
    NO_SERVERS_INSTANCE,

    /**
     * There are some servers in the workspace.
     */
    HAS_SERVERS
  }

  /**
   * Just constructs the visual components.
   *
   * @param controller connection to the facet editor tab viewer - allows the viewer to get/set settings by a uniform API
   * @param editorContext context provided by IDEA SDK for accessing editor fields
   */
  public RemoteServersTab(TabController controller, FacetEditorContext editorContext) {
    super(controller);
    $$$setupUI$$$();

    JRebelFacet facet = (JRebelFacet) editorContext.getFacet();
    JRebelFacetAction.saveFacet(facet);

    this.module = editorContext.getModule();
    this.ideModule = new IntellijIdeModule(module);
    facetRemoteServersInitState = getFacetRemoteServersInitialState();
    addGuiUpdateListenersToButtons();
    howToTooltip = calculateHowToTooltip();
    if (howToTooltip == null) {
      howToImage.setVisible(false);
    }
    init();
    refreshVisuals();
    useInstanceServersRadioButton.setText(getProjectRadioTitle());
    howToImage.setIcon(RebelImage.INFO_18X18.getIcon());
  }

  /**
   * @return null to hide the how-to hint
   */
  @Nullable
  private String calculateHowToTooltip() {
    if (!hasWorkspaceServers()) {
      return "Add servers at Help > JRebel > Configuration > Remote Servers.";
    }
    if (getSyncEnabledInstanceServers().isEmpty()) {
      return "Select active servers at Help > JRebel > Configuration > Remote Servers.";
    }
    return null;
  }

  private FacetRemoteServersInitState getFacetRemoteServersInitialState() {
    if (!hasWorkspaceServers()) {
      ServerSelection serverSelection = RemoteServerConfigurations.getInstance().getServerSelection(ideModule);
      switch (serverSelection) {
        case OFF:
          return FacetRemoteServersInitState.NO_SERVERS_OFF;
        case INSTANCE:
          return FacetRemoteServersInitState.NO_SERVERS_INSTANCE;
        default:
          log.error("Unexpected initial server selection " + serverSelection);
          break;
      }
    }
    return FacetRemoteServersInitState.HAS_SERVERS;
  }

  private String getProjectRadioTitle() {
    List<RemoteServerConfiguration> servers = getSyncEnabledInstanceServers();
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
    ActionListener listener = e -> refreshVisuals();
    controller.getStorage().registerKeyListener(PropKey.KEY_JREBEL_ENABLED, listener);
    UiUtil.addActionListener(listener, offRadioButton, useInstanceServersRadioButton, useExplicitServersRadioButton);
  }

  private boolean isJRebelEnabled() {
    return (Boolean) controller.getStorage().get(PropKey.KEY_JREBEL_ENABLED);

  }

  /**
   * Initializes the visual components based on the stored remote server settings.
   */
  private void init() {
    if (!isRemoteServerSupportEnabledForModule()) {
      offRadioButton.setSelected(true);
    } else {
      ServerSelection serverSelection = RemoteServerConfigurations.getInstance().getServerSelection(ideModule);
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

    remoteServersSection = createServersTableSection();
    GridConstraints gridConstraints = new GridConstraints();
    gridConstraints.setAnchor(GridConstraints.ANCHOR_WEST);
    tablePanel.add(remoteServersSection, gridConstraints);
  }

  /**
   * Creates the card-layout panel holding one card per server selection.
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
  private List<com.talnolio.jrebel.remoting.RemoteServerConfiguration> getSyncEnabledInstanceServers() {
    List<RemoteServerConfiguration> syncEnabledInstanceServers = RemoteServerConfigurations.getInstance()
        .getSyncEnabledInstanceServers();

    return syncEnabledInstanceServers;
  }

  @NotNull
  private JPanel createOffServersPanel() {
    JPanel panel;
    if (hasWorkspaceServers()) {
      panel = new JPanel();
    } else {
      panel = createPaddedBoxLayoutPanel();
      JLabel label = createLabelWithStyle("<html>Add remote servers from Settings > JRebel > Remote Servers.</html>", Font.ITALIC);
      subpanelComponents.add(label);
      panel.add(label);
    }
    return panel;
  }

  /**
   * @return a panel listing the active servers configured at IDE level
   */
  private JPanel createInstanceServersPanel() {
    JPanel panel = createPaddedBoxLayoutPanel();
    JLabel sectionHeader = createLabelWithStyle("This project will be synchronized to all active remote servers", Font.BOLD);
    subpanelComponents.add(sectionHeader);
    panel.add(sectionHeader);
    panel.add(Box.createRigidArea(new Dimension(0, 10)));
    List<RemoteServerConfiguration> servers = getSyncEnabledInstanceServers();
    if (servers.isEmpty()) {
      JLabel label = createLabelWithStyle(
          "<html>You have no active JRebel remote servers. Configure and activate servers via Settings > JRebel > Remote Servers.</html>",
          Font.ITALIC);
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

  private JLabel createLabelWithStyle(String text, int fontStyle) {
    JLabel label = new JLabel(text);
    label.setFont(label.getFont().deriveFont(fontStyle));
    return label;
  }

  private boolean isRemoteServerSupportEnabledForModule() {
    return RemotingUtils.getInstance(module).isRemotingEnabled();
  }

  private void refreshVisuals() {
    boolean rebelEnabled = isJRebelEnabled();
    boolean remotingEnabled = rebelEnabled && !offRadioButton.isSelected();
    offRadioButton.setEnabled(rebelEnabled);
    useInstanceServersRadioButton.setEnabled(rebelEnabled && !FacetRemoteServersInitState.NO_SERVERS_OFF.equals(facetRemoteServersInitState));
    useExplicitServersRadioButton.setEnabled(rebelEnabled && FacetRemoteServersInitState.HAS_SERVERS.equals(facetRemoteServersInitState));
    UiUtil.setJComponentEnabled(rebelEnabled, subpanelComponents.toArray(new JComponent[0]));
    howToImage.setToolTipText(rebelEnabled ? howToTooltip : null);

    deleteFilesCheckBox.setEnabled(remotingEnabled);
    CardLayout layout = (CardLayout) remoteServersSection.getLayout();
    layout.show(remoteServersSection, getCardKeyForCurrentSelection());
  }

  @NotNull
  private String getCardKeyForCurrentSelection() {
    if (useInstanceServersRadioButton.isSelected()) {
      return KEY_INSTANCE;
    } else if (useExplicitServersRadioButton.isSelected()) {
      return KEY_EXPLICIT;
    } else {
      return KEY_OFF;
    }
  }

  @Override
  public String getDisplayName() {
    return "Remote Servers";
  }

  /**
   * @see #rootPane
   */
  @NotNull
  @Override
  public JComponent createComponent() {
    return this.rootPane;
  }

  @Override
  public boolean isModified() {
    ServerSelection selection = RemoteServerConfigurations.getInstance().getServerSelection(ideModule);
    return (offRadioButton.isSelected() && isRemoteServerSupportEnabledForModule())
          || (useExplicitServersRadioButton.isSelected())
          || (useInstanceServersRadioButton.isSelected() &&
            !selection.equals(ServerSelection.INSTANCE))
          || deleteFilesCheckBox.isSelected() != RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule);
  }

  @Override
  public void disposeUIResources() {
    // nothing to dispose
  }

  @Override
  public void doValidate() throws ConfigurationException {
    if (!offRadioButton.isSelected() && isJRebelEnabled()) {
      if (useExplicitServersRadioButton.isSelected()) {
        List<RemoteServerConfiguration> selectedServers = explicitServersTableView.getSelectedServers();
        if (selectedServers.isEmpty()) {
          String message = String.format("Select at least one remote server for %s.", module.getName());
          throw new ConfigurationException(message, "JRebel settings could not be saved");
        }
      }
    }
  }

  @Override
  public void doReset() {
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
    if (selectExplicitOptionForModule.compareAndSet(module, null)) {
      useExplicitServersRadioButton.setSelected(true);
    }
    deleteFilesCheckBox.setSelected(RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule));
    refreshVisuals();
  }

  @Override
  public void doApply() {
    boolean wasRemoting = isRemoteServerSupportEnabledForModule();
    if (!offRadioButton.isSelected() && (Boolean) controller.getStorage().get(PropKey.KEY_JREBEL_ENABLED)) {
      if (isJRebelEnabled()) {
        if (useExplicitServersRadioButton.isSelected()) {
          List<RemoteServerConfiguration> selectedServers = explicitServersTableView.getSelectedServers();
          RemoteServerConfigurations
              .getInstance()
              .setServerSelection(
                  ideModule, ServerSelection.EXPLICIT_INSTANCE);
          RemoteServerConfigurations.getInstance().setExplicitInstanceServers(ideModule, selectedServers);
        } else {
          RemoteServerConfigurations
              .getInstance()
              .setServerSelection(
                  ideModule, ServerSelection.INSTANCE);
        }
        RemotingUtils.getInstance(module).initRemoting();
      }
    } else if (wasRemoting) {
      RemotingUtils.getInstance(module).deleteRemoting();
    }
    RemoteIdeStorageHelper.setDeleteUnindexedFiles(ideModule, deleteFilesCheckBox.isSelected());
  }

  private void createUIComponents() {
    link = new JHyperLabel("What is it?", "http://docs.example/remoteserver/intellij.html");
  }

  public static void selectExplicitOptionOnNextOpen(Module newValue) {
    selectExplicitOptionForModule.set(newValue);
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    rootPane = new JPanel();
    rootPane.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    rootPane.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(5, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPane.add(panel1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("JRebel Remote Servers");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JSeparator separator1 = new JSeparator();
    panel1.add(separator1, new GridConstraints(0, 1, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    offRadioButton = new JRadioButton();
    offRadioButton.setText("Off");
    panel1.add(offRadioButton, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(1, 2, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    useInstanceServersRadioButton = new JRadioButton();
    useInstanceServersRadioButton.setText("Use all active remote servers");
    panel1.add(useInstanceServersRadioButton, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    deleteFilesCheckBox = new JCheckBox();
    deleteFilesCheckBox.setText("When a file is not found in IDE workspace, remove it from remote deployment");
    deleteFilesCheckBox.setToolTipText("JRebel finds files from IDE workspace from folders mapped in rebel.xml");
    panel1.add(deleteFilesCheckBox, new GridConstraints(4, 0, 1, 6, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    useExplicitServersRadioButton = new JRadioButton();
    useExplicitServersRadioButton.setText("Select specific remote servers for this module");
    panel1.add(useExplicitServersRadioButton, new GridConstraints(3, 0, 1, 6, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    link.setToolTipText("http://product.example/remoting/");
    link.setText("More info");
    panel1.add(link, new GridConstraints(1, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer3 = new Spacer();
    panel1.add(spacer3, new GridConstraints(2, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(382, 11), null));
    howToImage = new JLabel();
    howToImage.setText("");
    panel1.add(howToImage, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    tablePanel = new JPanel();
    tablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPane.add(tablePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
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

}
