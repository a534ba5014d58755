/*
 * Modal dialog that lists the configured external servers in a tree table and lets the user add,
 * remove or manually configure them. The constructor must run the layout builder first: it creates
 * the tree model, the tree and the hyperlink label through createUIComponents, and only after that
 * the buttons the listeners attach to. Remove is enabled only while a server row is selected, not
 * the root or a domain, and every selection change checks this again. A removal first shows a
 * confirmation built from the server's changed files and backups, then goes through the shared
 * ExternalServersTreeModel, which updates both the tree and the saved list.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;
import com.talnolio.serversetup.updater.modifiers.ScriptBasedModifier;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class ExternalServersDialog extends JDialog {

  /**
   * Shared logger for this UI; it records failures while the removal confirmation is built.
   */
  private static Log log = LoggerManager.getInstance().getLogger("Intellij UI");
  private JPanel contentPane;
  private JButton closeButton;
  private JButton addButton;
  private JButton removeButton;
  private JButton searchButton;
  private JLabel manualConfigLabel;
  private TreeTable tree;
  /**
   * Created together with the tree in createUIComponents; both the Add wizard and the Remove
   * action change it, so the tree sees their changes.
   */
  private ExternalServersTreeModel model;

  public ExternalServersDialog() {
    // Must come before any listener is added, because it assigns every button and component field
    // used below.
    $$$setupUI$$$();
    setContentPane(contentPane);
    setModal(true);
    getRootPane().setDefaultButton(closeButton);

    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ExternalServersDialog.this.dispose();
      }
    });

    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Remove is disabled before the wizard opens and stays off until a later selection event
        // enables it again.
        ExternalServersDialog.this.removeButton.setEnabled(false);
        ServerSetupWizard wizard = new ServerSetupWizard(model);
        // After wizard.show() returns, the tree is expanded so that a new server's domains are
        // visible; the cast holds because createUIComponents builds the tree as an
        // ExternalServersTree.
        wizard.show();
        ((ExternalServersTree)tree).expandTree();
      }
    });

    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Both checks must pass: a server node has to be selected and the user must confirm;
        // declining, or an error while building the message, leaves the model unchanged.
        if (serverRowIsSelected()) {
          if (userAgreesToProceed()) {
            model.removeServer(getSelectedNode());
          }
        }
      }
    });

    // Sets the initial Remove state; with nothing selected, getSelectedNode returns an empty node,
    // so Remove starts disabled.
    toggleRemoveButtonOnSelection();
    // The Search button stays in the layout but is hidden, and no listener is attached to it.
    searchButton.setVisible(false);
  }

  /**
   * Shows a Yes/No warning with the text from getConfirmMessage; any exception while building that
   * text is logged and counts as "no", so nothing is removed.
   */
  private boolean userAgreesToProceed() {
        String msg;
        try {
            msg            = getConfirmMessage();
        } catch(Exception e) {
            log.error(e);
            return false;
        }
    int usersChoice = JOptionPane.showConfirmDialog(new JFrame(),
                          msg, "Remove External Server",
                          JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    return usersChoice == JOptionPane.YES_OPTION;
  }

  /**
   * The cast below needs a server node to be selected, which the Remove action checks first.
   * Example: two changed files, a non-script modifier and no backups give the removal header, the
   * two absolute paths, then "\nProceed?"; with no changes and a script-based modifier the text is
   * only "\nProceed?".
   */
  private String getConfirmMessage() throws Exception {
    ServerWithDomains server = (ServerWithDomains)getSelectedNode().getUserObject();
    AbstractModifier mod = ModifierFactory.getInstance().make(server.info);
    List<ChangedFile> changes = WizUtil.getChanges(server.info, null);
    String msg = "";
    if (changes.size() > 0) {
      msg = "Following file(s) will be removed:\n\n";
      for (ChangedFile change : changes) {
        msg += change.getDestinationFile().getAbsolutePath() + "\n";
      }
    }
    // Backups are listed only for modifiers that are not script-based, and their header appears
    // only when at least one backup exists.
    if (!(mod instanceof ScriptBasedModifier)) {
        List<ChangedFile> backups = WizUtil.getBackups(server.info, null);
        if (backups.size() > 0) {
          msg += "\nFollowing backup(s) will be restored:\n\n";
        }
        for (ChangedFile backup : backups) {
          msg += backup.getDestinationFile().getAbsolutePath() + "\n";
        }
    }
    msg += "\nProceed?";
    return msg;
  }

    /**
     * Runs at the start of the layout builder, so the model, the tree built on it and the
     * hyperlink label exist before they are placed in panels.
     */
    private void createUIComponents() {
    model = new ExternalServersTreeModel();
    tree = new ExternalServersTree(model);
    // Every selection change checks again whether Remove applies.
    tree.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            toggleRemoveButtonOnSelection();
        }
    });
        // Clicking the link opens ManualConfigDialog as an application-modal dialog centred on the
        // screen.
        manualConfigLabel = new JHyperLabel("Manual configuration", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JDialog dialog = new ManualConfigDialog();
        dialog.setTitle("Manual Configuration");
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.pack();
        double width = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
        double height = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        // pack() has to run first so that getWidth and getHeight return the real size; for a
        // 1920x1080 screen and a 400x300 dialog the location is (960-200, 540-150) = (760, 390).
        dialog.setLocation((int) (width/2) - dialog.getWidth()/2, (int) (height / 2) - dialog.getHeight() / 2);
        dialog.setVisible(true);
      }
    });
  }

  private void toggleRemoveButtonOnSelection() {
        removeButton.setEnabled(serverRowIsSelected());
  }

  /**
   * True only for nodes that hold a ServerWithDomains; the root, domain nodes and the empty node
   * returned when nothing is selected all give false.
   */
  private boolean serverRowIsSelected() {
    DefaultMutableTreeNode node = getSelectedNode();
    return node.getUserObject() instanceof ServerWithDomains;
  }

  /**
   * Never returns null: when nothing is selected, or the selection is not a
   * DefaultMutableTreeNode, it returns a new node with no user object.
   */
  private DefaultMutableTreeNode getSelectedNode() {
    Object o = tree.getTree().getLastSelectedPathComponent();
    if (o instanceof DefaultMutableTreeNode) {
      return (DefaultMutableTreeNode)o;
    }
    return new DefaultMutableTreeNode();
  }

  // Builds the dialog layout: header label, server tree with side buttons, and the close button row
  private void $$$setupUI$$$() {
    // Must run before the panels below are built, since it assigns the tree and manualConfigLabel
    // fields that are added here.
    createUIComponents();
    JPanel panel = new JPanel();
    contentPane = panel;
    // The outer grid has three rows: the header label in row 0, the tree area in row 1 and the
    // button bar in row 2.
    panel.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    Container container = new JPanel();
    container.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(container, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 1, null, null, null));
    // The spacer in the left cell pushes the Close button to the right.
    container.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    Container container1 = new JPanel();
    container1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    container.add(container1, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JButton button = new JButton();
    closeButton = button;
    button.setText("Close");
    container1.add(button, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    Container container2 = new JPanel();
    container2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(container2, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    Container container3 = new JPanel();
    // The side column has four rows: Add, Remove, Search, then a spacer that takes up the
    // remaining height.
    container3.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    container2.add(container3, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JButton button1 = new JButton();
    addButton = button1;
    button1.setText("Add...");
    container3.add(button1, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    container3.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    JButton button2 = new JButton();
    removeButton = button2;
    button2.setText("Remove");
    container3.add(button2, new GridConstraints(1, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    JButton button3 = new JButton();
    searchButton = button3;
    button3.setText("Search...");
    container3.add(button3, new GridConstraints(2, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    JLabel manualConfigLabel = this.manualConfigLabel;
    manualConfigLabel.setText("Manual configuration");
    container2.add(manualConfigLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JScrollPane pane = new JScrollPane();
    container2.add(pane, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
    // This local tree hides the field and is used as a plain JTable for the scroll pane.
    JTable tree = this.tree;
    tree.setFillsViewportHeight(false);
    pane.setViewportView(tree);
    JLabel label = new JLabel();
    label.setText("Manage JRebel on Java EE servers");
    panel.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }

  /**
   * Returns the content panel built by the layout builder.
   */
  public JComponent $$$getRootComponent$$$() {
    return contentPane;
  }

}
