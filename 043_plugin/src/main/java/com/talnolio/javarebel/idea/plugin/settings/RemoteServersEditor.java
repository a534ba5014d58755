package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.ui.Messages;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Function;
import com.intellij.util.ui.ColumnInfo;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.ui.table.IntellijTableModelEditor;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.util.RemoteServersDialogUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemoteServersEditor {

  private static final Log log = Log.getInstance(RemoteServersEditor.class);

  private JPanel rootComponent;

  private JPanel tablePanel;
  private JCheckBox synchronizeOnBuildCheckBox;
  private JPanel nextPanel;
  private JLabel selectServersLabel;

  private boolean isModifiedByEditor = false;

  private final IntellijTableModelEditor<RemoteServerConfiguration> serversEditor;

  public RemoteServersEditor() {
    $$$setupUI$$$();

    List<RemoteServerConfiguration> servers = RemoteServerConfigurations.getInstance().getInstanceServers();

    ItemEditor itemEditor = new ItemEditor();
    ColumnInfo[] columns = {new SyncEnabledColumn(), new ServerUrlColumn(), new ServerNameColumn()};
    String nullMessage = "No remote servers";

    serversEditor = new IntellijTableModelEditor<>(servers, columns, itemEditor, nullMessage, createRemovalValidator());
    serversEditor.disableUpDownActions();
    serversEditor.getModel().addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        if (e.getType() == TableModelEvent.DELETE) {
          isModifiedByEditor = true;
        }
      }
    });
    tablePanel.add(serversEditor.createComponent());
    synchronizeOnBuildCheckBox.setSelected(RemoteIdeStorageHelper.isSyncOnBuild());
    synchronizeOnBuildCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        isModifiedByEditor = true;
      }
    });
    selectServersLabel.setText(
        "<html>" +
        "Select servers for JRebel synchronization. " +
        "These servers will be used for projects configured the with option <b>Use all active remote servers</b>. " +
        "Alternatively, you can select specific remote servers for each project from project settings." +
        "</html>"
    );
  }

  private IntellijTableModelEditor.RemoveValidator<RemoteServerConfiguration> createRemovalValidator() {
    return new IntellijTableModelEditor.RemoveValidator<RemoteServerConfiguration>() {
      @Override
      public boolean canRemove(@NotNull RemoteServerConfiguration serverConfiguration) {
        return showWarning(serverConfiguration);
      }
    };
  }

  private boolean showWarning(@NotNull RemoteServerConfiguration server) {
    RemoteServersDialogUtil.DeletionConfirmationDisplayer confirmationDisplayer =
        new RemoteServersDialogUtil.DeletionConfirmationDisplayer() {
          @Override
          public boolean showDialogAndGetResult(String title, String questionText) {
            QuestionDialog dialog =
                new QuestionDialog(title, questionText, Messages.getWarningIcon(), RebelImage.CLOUD_16X16.getImage());
            dialog.showDialog(rootComponent);
            return dialog.getResult();
          }
        };
    return RemoteServersDialogUtil.confirmDeletingServer(server, false, confirmationDisplayer);
  }

  public JPanel getRootComponent() {
    return rootComponent;
  }

  public boolean isModified() {
    return isModifiedByEditor;
  }

  public void apply() {
    RemoteServerConfigurations.getInstance().replaceInstanceServers(getServers());
    RemoteIdeStorageHelper.setSyncOnBuild(synchronizeOnBuildCheckBox.isSelected());

    isModifiedByEditor = false;
  }

  public void reset() {
    serversEditor.reset(RemoteServerConfigurations.getInstance().getInstanceServers());
    synchronizeOnBuildCheckBox.setSelected(RemoteIdeStorageHelper.isSyncOnBuild());

    isModifiedByEditor = false;
  }

  @NotNull
  private List<RemoteServerConfiguration> getServers() {
    return serversEditor.getModel().getItems();
  }

  /* DO NOT REMOVE THIS METHOD, IT IS AUTO-INJECTED */
  private void createUIComponents() {
    nextPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
    nextPanel.add(new JLabel("Next \u2192 review module settings on JRebel panel"));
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
    final JPanel panel1 = new JPanel();
    rootComponent = panel1;
    panel1.setLayout(new BorderLayout(0, 20));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, BorderLayout.NORTH);
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null));
    selectServersLabel = new JLabel();
    selectServersLabel.setName("rebel.label.select.servers");
    selectServersLabel.setText("Select servers for JRebel synchronization");
    panel2.add(selectServersLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    tablePanel = new JPanel();
    tablePanel.setLayout(new BorderLayout(0, 0));
    tablePanel.setName("rebel.spanel.servers");
    panel1.add(tablePanel, BorderLayout.CENTER);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel3, BorderLayout.SOUTH);
    synchronizeOnBuildCheckBox = new JCheckBox();
    synchronizeOnBuildCheckBox.setText("Synchronize on build");
    synchronizeOnBuildCheckBox.setName("rebel.flag.synchro.on.build");
    panel3.add(synchronizeOnBuildCheckBox, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel3.add(nextPanel, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }

  private class ServerUrlColumn extends ColumnInfo<RemoteServerConfiguration, URI> {

    private ServerUrlColumn() {
      super("Server URL");
    }

    @Override
    public URI valueOf(RemoteServerConfiguration server) {
      return server.getUrl();
    }
  }

  private class ServerNameColumn extends ColumnInfo<RemoteServerConfiguration, String> {

    private ServerNameColumn() {
      super("Server name");
    }

    @Override
    public String valueOf(RemoteServerConfiguration server) {
      return server.getName();
    }
  }

  private class SyncEnabledColumn extends IntellijTableModelEditor.EditableColumnInfo<RemoteServerConfiguration, Boolean> {

    private SyncEnabledColumn() {
      super("");
    }

    @Override
    public Boolean valueOf(RemoteServerConfiguration server) {
      return server.isSyncEnabled();
    }

    @Override
    public void setValue(RemoteServerConfiguration server, Boolean enabled) {
      isModifiedByEditor = true;
      server.setSyncEnabled(enabled);
    }

    @Override
    public Class<?> getColumnClass() {
      return Boolean.class;
    }

    @Nullable
    @Override
    public String getTooltipText() {
      return "Enable JRebel synchronization";
    }
  }

  private class ItemEditor extends IntellijTableModelEditor.DialogItemEditor<RemoteServerConfiguration> {

    private ItemEditor() {
    }

    @Override
    public void edit(@NotNull RemoteServerConfiguration server,
                     @NotNull Function<RemoteServerConfiguration, RemoteServerConfiguration> mutator,
                     boolean isAdd) {

      RemoteServerSettingsDialog dialog = new RemoteServerSettingsDialog(rootComponent, server, isAdd);

      if (dialog.showAndGet()) {
        dialog.copyChangesTo(server);
        mutator.fun(server);

        isModifiedByEditor = true;
      }
    }

    @Override
    public void applyEdited(@NotNull RemoteServerConfiguration oldItem,
                            @NotNull RemoteServerConfiguration newItem) {
      log.debug("RemoteServersEditor.ItemEditor.applyEdited() oldItem=" + oldItem + " newItem=" + newItem);
    }

    @Override
    @NotNull
    public Class<RemoteServerConfiguration> getItemClass() {
      //noinspection ConstantConditions
      return RemoteServerConfiguration.class;
    }

    @Override
    public RemoteServerConfiguration clone(@NotNull RemoteServerConfiguration item,
                                           boolean forInPlaceEditing) {
      log.debug("RemoteServersEditor.ItemEditor.clone() forInPlaceEditing="
          + forInPlaceEditing + " server[" + item + "]");

      isModifiedByEditor = true;
      return RemoteServerConfiguration.fromStorageString(item.toStorageString());
    }

    @Override
    public boolean isUseDialogToAdd() {
      return true;
    }
  }
}
