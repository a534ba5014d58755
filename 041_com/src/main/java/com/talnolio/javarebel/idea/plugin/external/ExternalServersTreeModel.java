/*
 * Tree-table model for external servers, loaded from servers.xml in the user home directory: a
 * root node labelled "External servers", one child per ServerWithDomains, and under each server
 * one child per real domain. Its two columns show each node's text and, for JRebel-enabled
 * script-based setups, the path of the patched script. addServer and removeServer keep the server
 * list, the tree nodes and the saved file in step, and a removal first undoes that server's JRebel
 * changes inside an IntelliJ write action.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;
import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.ide.store.ExternalServerStore;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;
import com.talnolio.serversetup.updater.modifiers.ScriptBasedModifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class ExternalServersTreeModel extends DefaultTreeModel implements TreeTableModel {

  private final ExternalServerStore store =
          new ExternalServerStore(new File(JRebelCommon.getUserHomeDir(), "servers.xml"));
  private List<ServerWithDomains> servers;

  private ColumnInfo[] columns = {
      new ServerColumnInfo(),
      new ScriptColumnInfo()
  };

  public ExternalServersTreeModel() {
    // Starts with no root; setRoot installs the real one once the list is loaded.
    super(null);
    servers = store.load();
    setRoot();
  }

  private void setRoot() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("External servers");
    for (ServerWithDomains server : servers) {
      DefaultMutableTreeNode node =  getServerWithDomainsTreeNode(server);
      root.add(node);
    }
    setRoot(root);
  }

  private DefaultMutableTreeNode getServerWithDomainsTreeNode(ServerWithDomains server) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(server);
    // Domains that are not real get no node, so a server whose only domain is not real appears as
    // a leaf.
    for (Domain domain : server.domains) {
      if (domain.isRealDomain()) {
        node.add(new DefaultMutableTreeNode(domain));
      }
    }
    return node;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public String getColumnName(int column) {
    return columns[column].getName();
  }

  public Object getValueAt(Object node, int column) {
    return columns[column].valueOf(node);
  }

  public int getChildCount(Object parent) {
    return ((TreeNode)parent).getChildCount();
  }

  public Object getChild(Object parent, int index) {
    return ((TreeNode)parent).getChildAt(index);
  }

  public Class getColumnClass(int column) {
    return columns[column].getColumnClass();
  }

  public boolean isCellEditable(Object node, int column) {
    return columns[column].isCellEditable(node);
  }

  public void setValueAt(Object aValue, Object node, int column) {
    columns[column].setValue(node, aValue);
  }

  /**
   * Does nothing; this model does not use the JTree.
   */
  public void setTree(JTree tree) {
  }

  public ColumnInfo[] getColumns() {
    return columns;
  }

  /**
   * The node is appended as the last child through insertNodeInto, which notifies listeners; only
   * then is the server added to the list and the list saved.
   */
  public void addServer(ServerWithDomains server) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
    DefaultMutableTreeNode node = getServerWithDomainsTreeNode(server);
    insertNodeInto(node, root, root.getChildCount());
    servers.add(server);
    saveServers();
  }

  private void saveServers() {
    store.save(servers);
  }

  /**
   * Does nothing unless the node holds a ServerWithDomains that the list really contains;
   * otherwise the tree, the file and the server stay as they were.
   */
  public void removeServer(DefaultMutableTreeNode node) {
    Object o = node.getUserObject();
    if (o instanceof ServerWithDomains) {
      ServerWithDomains server = (ServerWithDomains)o;
      if (servers.remove(server)) {
        // Order: the JRebel changes are undone first, then the node is detached, which fires the
        // removal event, and then the shorter list is saved.
        disableJrebelOnServer(server);
        removeNodeFromParent(node);
        saveServers();
      }
    }
  }

  private void disableJrebelOnServer(ServerWithDomains server) {
    // A server without JRebel enabled has nothing to undo.
    if (!WizUtil.isJRebelEnabled(server.info)) {
      return;
    }
    List<ChangedFile> changes  = WizUtil.getChanges(server.info, null);
    List<ChangedFile> finalChanges   = getFixedChangedFilesForUndo(changes, server.info);
    final SimpleUpdater updater   = new SimpleUpdater();
    // Saving files must be done in the right Intellij environment
    Runnable runnable = new Runnable() {
      public void run() {
        updater.undoChanges(finalChanges);
      }
    };
    // runWriteAction runs the undo before it returns.
    ApplicationManager.getApplication().runWriteAction(runnable);
  }

  /**
   * For script-based modifiers, replaces changed files whose source is their own
   * destination with copies that have no source file, so undo does not restore them.
   *
   * @param changedFiles files changed on the server
   * @param info server container info
   * @return the adjusted list of changed files
   */
  private List<ChangedFile> getFixedChangedFilesForUndo(List<ChangedFile> changedFiles, ContainerInfo info) {
    List<ChangedFile> fixed = new ArrayList<ChangedFile>();
    // The modifier is made once, before the loop, and applies to every file in the list.
    AbstractModifier modifier = ModifierFactory.getInstance().make(info);
    for (ChangedFile file : changedFiles) {
      // == compares File references, so only entries whose source is the very same object as their
      // destination are replaced; distinct File objects with equal paths are kept unchanged.
      if (file.getSourceFile() == file.getDestinationFile() && modifier instanceof ScriptBasedModifier) {
        fixed.add(new ChangedFile(null, file.getDestinationFile(), file.getTextAsString(), file.isExecutable()));
      } else {
        fixed.add(file);
      }
    }
    return fixed;
  }

  public static class ServerColumnInfo extends ColumnInfo {

    public ServerColumnInfo() {
      super("Enable for server or domain");
    }

    @Nullable
    public Object valueOf(Object o) {
      // The text is the node's toString, which for a DefaultMutableTreeNode is the text of its
      // user object.
      return o.toString();
    }

    public Class getColumnClass() {
      // Returning TreeTableModel.class marks this as the column that TreeTable draws as the tree.
      return TreeTableModel.class;
    }
  }
  
  public static class ScriptColumnInfo extends ColumnInfo {

     public ScriptColumnInfo() {
        super("Patched script");
     }

     @Nullable
     public String valueOf(Object o) {
        // Any value that is not a tree node gives ""; the root node, whose user object is a
        // String, passes neither check below and also gives "".
        if (!(o instanceof DefaultMutableTreeNode)) {
           return "";
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
        String value = "";
       // A domain row shows the destination of the first changed file when the domain is real,
       // JRebel is enabled for it and its modifier is script-based.
       if (node.getUserObject()  instanceof Domain) {
          Domain domain = (Domain) node.getUserObject();
           if (!WizUtil.isJRebelEnabled(domain.containerInfo)) {
              return "";
           }
          AbstractModifier mod = ModifierFactory.getInstance().make(domain.containerInfo);
          if (mod instanceof ScriptBasedModifier && domain.isRealDomain()) {
             List<ChangedFile> changes = WizUtil.getChanges(domain.containerInfo, null);
             if (changes.size() > 0) {
                value = changes.get(0).getDestinationFile().toString();
             }
          }
       }
       if (node.getUserObject() instanceof ServerWithDomains) {
          ServerWithDomains server = (ServerWithDomains) node.getUserObject();
           if (!WizUtil.isJRebelEnabled(server.info)) {
              return "";
           }
          AbstractModifier mod = ModifierFactory.getInstance().make(server.info);
          // A server row shows a path only when the server has exactly one domain and that domain
          // is not real, which is the case where getServerWithDomainsTreeNode adds no domain
          // child; servers with real domains show the path on their domain rows instead.
          if (mod instanceof ScriptBasedModifier && server.domains.size() == 1 && !server.domains.get(0).isRealDomain()) {
             List<ChangedFile> changes = WizUtil.getChanges(server.info, null);
             if (changes.size() > 0) {
                value = changes.get(0).getDestinationFile().toString();
             }
          }
       }
       return value;
     }
  }
}
