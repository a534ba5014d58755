package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Function;
import com.intellij.util.ui.ColumnInfo;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.ui.table.IntellijTableModelEditor;
import com.talnolio.jrebel.remoting.RemoteServer;
import com.talnolio.jrebel.remoting.RemoteServers;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteServersEditor {
  private static final Log log = Log.getInstance("RemoteServersEditor");

  private JPanel rootComponent;
  private JPanel tablePanel;
  private JCheckBox synchronizeOnBuildCheckBox;
  private JPanel nextPanel;

  private boolean isModifiedByEditor = false;
  private final IntellijTableModelEditor<RemoteServer> serversEditor;


  public RemoteServersEditor() {
    $$$setupUI$$$();
    List<RemoteServer> servers = RemoteServers.getInstance().getInstanceServers();
    ColumnInfo[] COLUMNS = new ColumnInfo[]{
        new SyncEnabledColumn(),
        new ServerUrlColumn(),
        new ServerNameColumn()
    };
    serversEditor = new IntellijTableModelEditor<RemoteServer>(servers, COLUMNS, new ItemEditor(), "No remote servers");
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
    synchronizeOnBuildCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        log.debug("RemoteServersEditor sync on build: " + synchronizeOnBuildCheckBox.isSelected());
      }
    });
  }


  public JPanel getRootComponent() {
    return rootComponent;
  }

  public boolean isModified() {
    return isModifiedByEditor;
  }

  public void apply() {
    RemoteServers.getInstance().replaceInstanceServers(getServers());
    isModifiedByEditor = false;

  }

  public void reset() {
    serversEditor.reset(RemoteServers.getInstance().getInstanceServers());
  }

  @NotNull
  private List<RemoteServer> getServers() {
    return serversEditor.getModel().getItems();
  }


  private void createUIComponents() {
    nextPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
    String NEXT_TEXT = "review module settings on JRebel panel";
    nextPanel.add(new JLabel(NEXT_TEXT));
  }


  private class SyncEnabledColumn extends IntellijTableModelEditor.EditableColumnInfo<RemoteServer, Boolean> {

    public SyncEnabledColumn() {
      super("");
    }

    @Override
    public Boolean valueOf(RemoteServer remoteServer) {
      return remoteServer.isSyncEnabled();
    }

    @Override
    public void setValue(RemoteServer project, Boolean value) {
      isModifiedByEditor = true;
      project.setSyncEnabled(value);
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

  private class ServerUrlColumn extends ColumnInfo<RemoteServer, URI> {
    public ServerUrlColumn() {
      super("Server URL");
    }

    @Override
    public URI valueOf(RemoteServer remoteServer) {
      return remoteServer.getUrl();
    }
  }

  private class ServerNameColumn extends ColumnInfo<RemoteServer, String> {
    public ServerNameColumn() {
      super("Server name");
    }

    @Override
    public String valueOf(RemoteServer remoteServer) {
      return remoteServer.getName();
    }
  }

  private class ItemEditor extends IntellijTableModelEditor.DialogItemEditor<RemoteServer> {
    @Override
    public void edit(@NotNull RemoteServer server, @NotNull Function<RemoteServer, RemoteServer> mutator,
                     boolean isAdd) {
      log.debug("RemoteServersEditor.ItemEditor.edit() isAdd=" + isAdd + " server[" + server + "] ");
      try {
        server.setUrl(new URI("http://x" + System.currentTimeMillis() + ".servers.example:8080"));
      } catch (URISyntaxException e) {
        log.error(e);
      }
      server.setSyncEnabled(true);
      server.setName("Server" + System.currentTimeMillis());
      RemoteServer after = mutator.fun(server);
      isModifiedByEditor = true;
      log.debug("RemoteServersEditor.ItemEditor.edit() mutated server[" + after + "]");
    }

    @Override
    public void applyEdited(@NotNull RemoteServer oldItem, @NotNull RemoteServer newItem) {
      log.debug("RemoteServersEditor.ItemEditor.applyEdited() oldItem=" + oldItem + " newItem=" + newItem);
    }

    @NotNull
    @Override
    public Class<RemoteServer> getItemClass() {
      return RemoteServer.class;
    }

    @Override
    public RemoteServer clone(@NotNull RemoteServer item, boolean forInPlaceEditing) {
      log.debug("RemoteServersEditor.ItemEditor.clone() forInPlaceEditing=" + forInPlaceEditing + " server[" + item + "]");
      isModifiedByEditor = true;
      return RemoteServer.fromStorageString(item.toStorageString());
    }

    @Override
    public boolean isUseDialogToAdd() {
      return true;
    }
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
    final JPanel rootPanel1 = new JPanel();
    rootComponent = rootPanel1;
    rootPanel1.setLayout(new BorderLayout(0, 20));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel1.add(panel1, BorderLayout.NORTH);
    final JLabel label1 = new JLabel();
    label1.setText("Select servers for JRebel synchronization");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JPanel panel2 = new JPanel();
    tablePanel = panel2;
    panel2.setLayout(new BorderLayout(0, 0));
    rootPanel1.add(panel2, BorderLayout.CENTER);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel1.add(panel3, BorderLayout.SOUTH);
    synchronizeOnBuildCheckBox = new JCheckBox();
    synchronizeOnBuildCheckBox.setText("Synchronize on build");
    panel3.add(synchronizeOnBuildCheckBox, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("Next →");
    panel3.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel3.add(nextPanel, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }
}
