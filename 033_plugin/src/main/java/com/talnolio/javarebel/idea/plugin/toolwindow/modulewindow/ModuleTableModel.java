/*
 * Table model over the project's modules that allow a rebel.xml, with a name column and two
 * checkbox columns for JRebel and remote server state. The module list is rebuilt from
 * ModuleManager on each call, so row indexes follow the current project. Cell reads query RebelXML
 * and RemotingUtils directly. Writes ask for confirmation before disabling, run the enable or
 * disable work, refresh the rebel.xml cache, then report through the optional MessageShower.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.UiUtil.MsgButton;
import com.talnolio.javarebel.idea.plugin.UiUtil.MsgType;
import com.talnolio.javarebel.idea.plugin.actions.GenerateRebelAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

/**
 * Model for table which lists all modules and JRebel status of each module.
 */
public class ModuleTableModel extends AbstractTableModel {

  private ModuleManager manager;
  /**
   * Row count from the previous getRowCount call; it starts at 0, so the first call that finds any
   * modules fires a data-changed event.
   */
  private int lastLen;

  public static final int COLUMN_NAME = 0;
  public static final int COLUMN_JREBEL = 1;
  public static final int COLUMN_REMOTING = 2;

  /**
   * Weak keys let an entry drop once its module is no longer referenced elsewhere; getValueAt only
   * adds entries, and each value is true.
   */
  private final Map<Module,Boolean> processedModules = new WeakHashMap<Module,Boolean>();
  /**
   * Optional: every use checks it for null.
   */
  private MessageShower messageShower;

  public ModuleTableModel(Project project) {
    manager = ModuleManager.getInstance(project);
  }

  public void setMessageShower(MessageShower messageShower) {
    this.messageShower = messageShower;
  }

  public int getRowCount() {
    int len = getModules().length;
    if (lastLen != len) {
      lastLen = len;
      // Firing from the count getter lets the view catch modules added or removed since the last
      // query, for example a change from 3 to 4 modules.
      fireTableDataChanged();
    }
    return len;
  }

  public int getColumnCount() {
    return 3;
  }

  @Override
  public String getColumnName(int column) {
    return "";
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Declaring Boolean for columns 1 and 2 makes JTable render them as checkboxes by default.
    return columnIndex == COLUMN_NAME ? Module.class : Boolean.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex != COLUMN_NAME;
  }

  /**
   * Linear search over a freshly built list; returns -1 when the module is absent or filtered out
   * by isRebelXmlAllowed.
   */
  public int getRowForModule(Module module) {
    Module[] m = getModules();
    for (int i = 0; i < m.length; i++) {
      if (m[i].equals(module)) {
        return i;
      }
    }
    return -1;
  }

  public Module getObjectAt(int row) {
    if (row == -1) return null;
    Module[] modules = getModules();
    // A row past the end, such as row 5 with 4 modules left, yields null instead of throwing.
    return modules.length > row ? modules[row] : null;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    Module module = getObjectAt(rowIndex);

    if (!processedModules.containsKey(module)) {
      processedModules.put(module, true);
    }

    switch (columnIndex) {
      case COLUMN_NAME:
        return module;
      case COLUMN_JREBEL:
        // The JRebel checkbox shows RebelXML's cached existence check, which is passed a
        // one-second TimeAmount.
        return RebelXML.getInstance(module).existsInCache(TimeAmount.seconds(1));
      case COLUMN_REMOTING:
        return RemotingUtils.getInstance(module).isRemotingEnabled();
      default:
        throw new Error("Unexpected column [" + columnIndex + ']');
    }
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    Module module = getObjectAt(rowIndex);

    // Held in a local so one shower instance serves the whole edit.
    MessageShower shower = messageShower;
    switch (columnIndex) {

      // A name-column edit falls through into the JRebel branch, but the table editor never sends
      // it because isCellEditable rejects that column.
      case COLUMN_NAME:
      case COLUMN_JREBEL:
        // aValue must be a Boolean; null or any other type throws here, before anything changes.
        boolean set = (Boolean)aValue;

        if (!set) {
          MsgButton ret = UiUtil.msg(MsgType.QUESTION, "Disable JRebel",
                                     "Are you sure you want to disable JRebel for " + ((Module) getValueAt(rowIndex, COLUMN_NAME)).getName() + '?',
                                     1, MsgButton.OK, MsgButton.CANCEL);
          // Any answer but OK breaks out of the switch, which still fires the cell update, so the
          // view re-reads the unchanged value.
          if (ret != MsgButton.OK) {
            break;
          }
        }
        RebelXML.getInstance(module).refresh();
        if (set) {

          // Gradle module check
          if (RebelXmlUtils.isGradleModule(module)) {
            File gradleConfig = RebelXmlUtils.getGradleConfigFileAtBuildFolder(module);
            // Warns only when a build-folder config path is known but the file does not exist yet.
            if (gradleConfig != null && !gradleConfig.exists()) {
              MsgButton ret = UiUtil.msg(MsgType.WARN, "JRebel descriptor",
                                         "We recommend to pre-build the Gradle module else resource paths can be skipped!\nContinue operation?",
                1, MsgButton.OK, MsgButton.CANCEL);
              if (ret == MsgButton.CANCEL) {
                // Only an explicit CANCEL stops here, and it returns rather than breaks, so no
                // cell update or repaint follows.
                return;
              }
            }
          }

          GenerateRebelAction.generateIfChanged(module, false);
        } else {
          RemotingUtils.getInstance(module).disableJRebel();
        }
        // Recomputes the cached existence flag so the JRebel column reads the new state.
        RebelXML.getInstance(module).existsInCacheRefresh();
        if (shower != null) {
          if (set) {
            shower.showMessage("JRebel enabled!", 20000);
          } else {
            // On disable, a null message goes to the shower with the same timeout.
            shower.showMessage(null, 20000);
          }
        }
        break;
      case COLUMN_REMOTING:
        // Reuses the set variable declared in the JRebel case, since switch cases share one scope;
        // it is assigned here before use.
        set = (Boolean)aValue;

        if (!set) {
          MsgButton ret = UiUtil.msg(MsgType.QUESTION, "Disable JRebel remote server support",
                                     "Are you sure you want to disable remote server support for " + ((Module) getValueAt(rowIndex, COLUMN_NAME)).getName() + '?',
                                     1, MsgButton.OK, MsgButton.CANCEL);
          if (ret != MsgButton.OK) {
            break;
          }
        }

        if (set) {
          // Enabling first creates the JRebel facet, then initializes remoting with true.
          JRebelFacetAction.createFacet(module);
          RemotingUtils.getInstance(module).initRemoting(true);
        } else {
          RemotingUtils.getInstance(module).deleteRemoting();
        }
        // The rebel.xml cache is refreshed here too, after the remoting change.
        RebelXML.getInstance(module).existsInCacheRefresh();

        if (shower != null) {
          if (set) {
            shower.showMessage("Enabled remote server use!", 20000);
          } else {
            shower.showMessage(null, 20000);
          }
        }
        break;
      default:
        throw new Error("Unexpected column [" + columnIndex + ']');
    }
    // Runs after every applied change and after a cancelled disable, but not after the Gradle
    // warning is cancelled.
    fireTableCellUpdated(rowIndex, columnIndex);

    if (shower != null) {
      shower.repaintModuleInfo(module);
    }
  }

  /**
   * Keeps ModuleManager's order minus the modules that fail isRebelXmlAllowed, and it is rebuilt
   * on each row count, lookup and cell read.
   */
  @NotNull
  private Module[] getModules() {
    ArrayList<Module> modules = new ArrayList<Module>();
    for (Module module : manager.getModules()) {
      // Keep only modules that allow a rebel.xml
      if (RebelXmlUtils.isRebelXmlAllowed(module)){
        modules.add(module);
      }
    }

    Module[] modules1 = modules.toArray(new Module[modules.size()]);
    if (modules1 == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/talnolio/javarebel/idea/plugin/toolwindow/modulewindow/ModuleTableModel", "getModules"));
    }
    return modules1;
  }

}
