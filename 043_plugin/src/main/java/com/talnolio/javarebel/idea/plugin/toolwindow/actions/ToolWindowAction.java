/*
 * Base class for tool-window buttons that act on one module. getModule finds that module from the
 * component the button sits in: the selected row of a ModuleTable, or the selected tree node or
 * its nearest module ancestor. actionPerformed and updateButton both rely on it. Subclasses supply
 * perform and may narrow isEnabled.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.treeStructure.Tree;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.ModuleTable;
import com.talnolio.javarebel.idea.plugin.toolwindow.tree.JRebelModuleNode;

import javax.swing.tree.TreeNode;

public abstract class ToolWindowAction extends AnActionButton implements ModuleFromTree,ModuleFromJBTable {
  
  protected static Log log = Log.getInstance("Toolwindow");
  
  /**
   * Final so that subclasses only implement perform. If no module resolves, the click does
   * nothing.
   */
  public final void actionPerformed(AnActionEvent anActionEvent) {
    Module module = getModule();
    if (module != null) {
      perform(anActionEvent,module);
    }
  }

  public Module getModule() {
    Object cntx = getContextComponent();
    // Only Tree and ModuleTable contexts are recognised. Any other component gives null, which
    // disables the button and makes clicks no-ops.
    if (cntx instanceof Tree) {
      return getModule((Tree) cntx);
    } else if (cntx instanceof ModuleTable) {
      return getModule((ModuleTable)cntx);
    }
    return null;
  }

  public Module getModule(ModuleTable table) {
    if (table != null) {
      return table.getSelectedModule();
    }
    return null;
  }

  public Module getModule(Tree tree) {
    if (tree != null) {
      Object ob = tree.getLastSelectedPathComponent();
      if (ob != null && ob instanceof JRebelModuleNode) {
        JRebelModuleNode moduleNode = (JRebelModuleNode) ob;
        return moduleNode.getModule();
      } else if (ob != null && ob instanceof TreeNode) {
        TreeNode node = (TreeNode) ob;
        // walk up to the enclosing module node
        while ((node = node.getParent()) != null) {
          if (node instanceof JRebelModuleNode) {
            JRebelModuleNode moduleNode = (JRebelModuleNode) node;
            return moduleNode.getModule();
          }
        }
      }
    }
    return null;
  }

  public abstract void perform(AnActionEvent anActionEvent, Module module);

  /**
   * Final so the rule "no module means disabled" always holds. Subclasses refine enabling through
   * isEnabled instead.
   */
  public final void updateButton(AnActionEvent anActionEvent) {
    super.updateButton(anActionEvent);
    AnActionEvent e = anActionEvent;
    Module module = getModule();
    if (module != null) {
      e.getPresentation().setEnabled(isEnabled(module, anActionEvent));
    } else {
      e.getPresentation().setEnabled(false);
    }
  }

  /**
   * By default the button is enabled whenever a module is selected.
   */
  public boolean isEnabled(Module module, AnActionEvent anActionEvent) {
    return true;
  }
  
}
