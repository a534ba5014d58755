/*
 * A Swing table model for a tool window that lists the project's supported modules, with a name
 * column and two checkbox columns: one for JRebel and one for remote server support. Rows are
 * built lazily from RebelModuleManager and cached until a message-bus notification about module
 * changes clears the cache. The checkbox values are not stored here; every read asks
 * IntellijIdeModule for the module's current state. Edits go through setValueAt into background
 * tasks, and the leading group row, when present, changes every module after a confirmation
 * dialog. Results are reported through an optional MessageShower, which is also asked to repaint
 * the changed module.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.actions.ToggleRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.module.RebelModuleManager;
import com.talnolio.javarebel.idea.plugin.reactivestreams.ReactiveStreamsUtil;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.dialog.JRebelModulesDialog;
import com.talnolio.javarebel.idea.plugin.toolwindow.ModuleEntry;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class JRebelModulesTableModel extends AbstractTableModel {

  private static final Log log = Log.getInstance(JRebelModulesTableModel.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(JRebelModulesTableModel.class);

  /**
   * Column indices are shared by getValueAt, setValueAt, isCellEditable and getTooltip, so
   * reordering columns means changing them here only.
   */
  static final int COLUMN_NAME = 0;
  static final int COLUMN_JREBEL = 1;
  static final int COLUMN_REMOTING = 2;

  /** Minimal number of modules to show the group operations row. */
  private static final int MIN_ROWS_TO_SHOW_GROUP_OPERATIONS = 4;

  private final Project project;

  /**
   * Starts at 0, so the first getRowCount that sees any modules fires a data-changed event.
   */
  private int lastLen;

  /** Cached table rows, reset when the set of modules changes. */
  private List<ModuleEntry> tableEntries = null;

  /**
   * Optional and set after construction; every use checks it for null, so without it changes still
   * happen but nothing is shown or repainted.
   */
  private MessageShower messageShower;

  JRebelModulesTableModel(Project project) {
    this.project = project;
    MessageBusConnection messageBus = project.getMessageBus().connect();
    // Dropping the cache is enough: the next getModules call rebuilds the rows from the manager's
    // current module list.
    messageBus.subscribe(RebelModuleManager.REBEL_MODULES_CHANGE, () -> tableEntries = null);
  }

  void setMessageShower(MessageShower messageShower) {
    this.messageShower = messageShower;
  }

  @Override
  public int getRowCount() {
    // Besides counting, this is where a rebuilt cache becomes visible to the table: for example,
    // going from 3 to 5 modules yields 6 rows (group row added), and 6 differs from 3, so
    // listeners are told to reload.
    int len = getModules().size();
    // Notify listeners when the number of rows changed since the last call
    if (lastLen != len) {
      lastLen = len;
      fireTableDataChanged();
    }
    return len;
  }

  @Override
  public int getColumnCount() {
    return 3;
  }

  @Override
  public String getColumnName(int column) {
    return "";
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Declaring Boolean for the other two columns lets JTable use its standard checkbox renderer
    // and editor for them.
    return columnIndex == COLUMN_NAME ? ModuleEntry.class : Boolean.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Remote checkboxes become editable only when at least one remote server or broker exists;
    // JRebel checkboxes are always editable and names never are.
    if (columnIndex == COLUMN_REMOTING) {
      return isRemotingAvailable();
    }
    return columnIndex != COLUMN_NAME;
  }

  boolean isRemotingAvailable() {
    // Queried fresh on every call, so adding a server or broker takes effect without rebuilding
    // the model.
    boolean hasRemoteServers = IdeRemoting.getInstance().getConfigurations().hasInstanceServers();
    BrokerService brokerService = ApplicationManager.getApplication().getService(BrokerService.class);
    boolean hasBrokers = !brokerService.getBrokers().isEmpty();
    return hasRemoteServers || hasBrokers;
  }

  @NotNull
  ModuleEntry getObjectAt(int row) {
    List<ModuleEntry> modules = getModules();
    // Rows outside the cached list are a programming error, so they fail loudly instead of
    // returning null.
    if (0 <= row && row < modules.size()) { // OK, exists
      return modules.get(row);
    } else {
      throw new IllegalStateException("Unexpected table row " + row + ", table size=" + tableEntries.size());
    }
  }

  /** Used for tooltips. */
  @Nullable
  String getTooltip(int rowIndex, int columnIndex) {
    // The disabled-remoting hint takes priority on every row of the remote column, the group row
    // included.
    if (columnIndex == COLUMN_REMOTING && !isRemotingAvailable()) {
      return "Remote Server Support is disabled. Go to 'Settings -> JRebel Remote Servers' to add a server"
             + " or 'Services -> Add Service -> JRebel Broker' to add a broker.";
    }
    ModuleEntry m = getObjectAt(rowIndex);
    // Only the group row gets tooltips, and they describe what clicking will do: if every module
    // already has the feature, the tip offers to disable it.
    if (m == ModuleEntry.GROUP_OPS) {
      switch (columnIndex) {
        case COLUMN_NAME:
          return null;
        case COLUMN_JREBEL:
          return isJRSelectAllChecked() ? "Disable JRebel for all modules." : "Enable JRebel for all modules.";
        case COLUMN_REMOTING:
          return isRemoteSelectAllChecked()
                 ? "Disable remote server support for all modules." : "Enable remote server support for all modules.";
        default:
          throw new IllegalStateException("Unexpected column : " + columnIndex);
      }
    }
    return null;
  }

  /** "Select all" for JRebel is on if every module has it. */
  private boolean isJRSelectAllChecked() {
    // allMatch is true for an empty collection, so with no modules the box reads as checked.
    return getModulesWithoutAll().stream().allMatch(m -> new IntellijIdeModule(m).isJRebelEnabled());
  }

  /** "Select all" for remote server support is on if every module has it. */
  private boolean isRemoteSelectAllChecked() {
    return getModulesWithoutAll().stream().allMatch(m -> new IntellijIdeModule(m).isRemoteServerSupportEnabled());
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    ModuleEntry moduleEntry = getObjectAt(rowIndex);
    switch (columnIndex) {
      case COLUMN_NAME:
        return moduleEntry;
      case COLUMN_JREBEL:
        // For the group row the checkbox is checked only when every supported module has the
        // feature, so one disabled module shows it unchecked.
        return isJREnabledForModule(moduleEntry);
      case COLUMN_REMOTING:
        return isRemoteEnabledForModule(moduleEntry);
      default:
        throw new IllegalStateException("Unexpected column : " + columnIndex);
    }
  }

  private boolean isJREnabledForModule(ModuleEntry entry) {
    if (entry == ModuleEntry.GROUP_OPS) {
      return isJRSelectAllChecked();
    }
    return isJREnabledForModule(entry.getModule());
  }

  private boolean isJREnabledForModule(Module m) {
    return new IntellijIdeModule(m).isJRebelEnabled();
  }

  private boolean isRemoteEnabledForModule(ModuleEntry entry) {
    if (entry == ModuleEntry.GROUP_OPS) {
      return isRemoteSelectAllChecked();
    }
    return isRemoteEnabledForModule(entry.getModule());
  }

  private boolean isRemoteEnabledForModule(Module m) {
    return new IntellijIdeModule(m).isRemoteServerSupportEnabled();
  }
  
  /**
   * bulkChange skips the per-module reactive-streams check so a bulk enable runs that check once
   * after the loop instead of once per module.
   */
  private void changeJRStateForModule(Module module, boolean state, boolean bulkChange) {
    RebelXML element = RebelXML.getInstance(module);
    element.refresh();
    if (state) {
      // Enabling makes sure the module has the JRebel facet before turning it on.
      JRebelFacetAction.createFacet(module);
      ToggleRebelFacetAction.conditionalEnableJRebelFacet(module, false, false);
      showMessage("Redeploy project to apply configuration.");
      consoleLog.info("JRebel enabled for project {}. Redeploy project to apply configuration.", module.getName());
      if (!bulkChange) {
        ReactiveStreamsUtil.checkAndDisableForProject(project);
      }
    } else {
      RemotingUtils.getInstance(module).disableJRebel();
      showMessage(null);
    }
    repaintModule(module);
  }
  
  private void changeRemoteStateForModule(Module module, boolean state) {
    if (state) {
      JRebelFacetAction.createFacet(module);
      RemotingUtils.getInstance(module).initRemoting();
      showMessage("Redeploy project to apply configuration.");
      consoleLog.info("Remote enabled for project {}. Redeploy project to apply configuration.", module.getName());
    } else {
      RemotingUtils.getInstance(module).deleteRemoting();
      showMessage(null);
    }
    repaintModule(module);
  }

  private void repaintModule(Module module) {
    if (messageShower != null) {
      // Changes run on a background task thread, so the repaint is posted to the Swing event
      // thread.
      SwingUtilities.invokeLater(() -> messageShower.repaintModuleInfo(module));
    }
  }

  private void changeJRStateForAllModules(boolean state) {    
    // Bulk changes wait for the user's confirmation and do nothing if the dialog is cancelled.
    confirmJRebel(state, () -> setJRebelOnAllModules(state));
  }

  private void setJRebelOnAllModules(boolean state) {
    changeModuleState(() -> {
      for (Module m : getModulesWithoutAll()) {
        // Only modules whose state differs from the target are touched, so re-applying the same
        // choice does no work for modules already in that state.
        if (isJREnabledForModule(m) != state) {
          changeJRStateForModule(m, state, true);
        }
      }
      if (state) {
        ReactiveStreamsUtil.checkAndDisableForProject(project);
      }
    });
  }

  private void confirmJRebel(boolean state, Runnable callback) {
    // The dialog must be shown on the UI thread; on confirmation the callback queues a second
    // background task through changeModuleState to do the actual work.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (createConfirmJRebelDialog(state).showAndGet()) {
        callback.run();
      }
    }, ModalityState.NON_MODAL);
  }

  private JRebelModulesDialog createConfirmJRebelDialog(boolean state) {
    return state
        ? new JRebelModulesDialog(project, "Enable JRebel", "Enabling JRebel for all projects might take some time.",
                                  "Proceed")
        : new JRebelModulesDialog(project, "Disable JRebel",
                                  "Are you sure you want to disable JRebel for all projects?", "OK");
  }

  private void changeRemoteForAllModules(boolean state) {
    // Same confirm-then-apply flow as changeJRStateForAllModules, but for remote server support.
    confirmRemote(state, () -> setRemoteOnAllModules(state));
  }

  private void setRemoteOnAllModules(boolean state) {
    changeModuleState(() -> {
      for (Module m : getModulesWithoutAll()) {
        // As with JRebel, modules already in the requested state are skipped.
        if (isRemoteEnabledForModule(m) != state) {
          changeRemoteStateForModule(m, state);
        }
      }
    });
  }

  private void confirmRemote(boolean state, Runnable callback) {
    ApplicationManager.getApplication().invokeLater(() -> {
      if (createConfirmRemoteDialog(state).showAndGet()) {
        callback.run();
      }
    }, ModalityState.NON_MODAL);
  }

  private JRebelModulesDialog createConfirmRemoteDialog(boolean state) {
    return state
        ? new JRebelModulesDialog(project, "Enable JRebel remote server support",
                                  "Enabling JRebel remote server support for all projects might take some time.",
                                  "Proceed")
        : new JRebelModulesDialog(project, "Disable JRebel remote server support",
                                  "Are you sure you want to disable JRebel Remote server support for all projects?",
                                  "OK");
  }
  
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    ModuleEntry moduleEntry = getObjectAt(rowIndex);
    // The group row fans out to all modules; any other row changes just its own module.
    if (moduleEntry == ModuleEntry.GROUP_OPS) {
      switch (columnIndex) {
        case COLUMN_NAME: break;
        case COLUMN_JREBEL:
          // The value comes from the Boolean checkbox editor, and the cast fails on anything else.
          // This background task only schedules the confirmation dialog.
          changeModuleState(() -> changeJRStateForAllModules((Boolean)aValue));
          break;
        case COLUMN_REMOTING:
          changeModuleState(() -> changeRemoteForAllModules((Boolean)aValue));          
          break;
        default: throw new Error("Unexpected column : " + columnIndex);
      }
    }
    else {
      switch (columnIndex) {
        case COLUMN_NAME: break;
        case COLUMN_JREBEL:
          // A single-module change passes bulkChange as false, so enabling also runs the
          // reactive-streams check for the project.
          changeModuleState(() -> changeJRStateForModule(moduleEntry.getModule(), (Boolean)aValue, false));
          break;
        case COLUMN_REMOTING:
          changeModuleState(() -> changeRemoteStateForModule(moduleEntry.getModule(), (Boolean)aValue));          
          break;
        default: throw new Error("Unexpected column [" + columnIndex + "]");
      }
    }
  }

  private void changeModuleState(Runnable r) {
    // Running in a backgroundable task keeps facet and remoting changes off the UI thread.
    Task.Backgroundable task = new Task.Backgroundable(project, "JRebel module state change") {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          r.run();
        } catch (Exception e) {
          log.warn("State change failed", e);
          if (messageShower != null) {
            messageShower.showMessage("Module state change failed", 0L);
          }
        }
      }
    };
    task.queue();
  }

  private void showMessage(@Nullable String message) {
    if (messageShower != null) {
      // Status messages use a 20-second display time (20,000 ms).
      messageShower.showMessage(message, TimeUnit.SECONDS.toMillis(20));
    }
  }

  /**
   * The raw module list without the group row; both bulk operations and the select-all checks use
   * it, so they never see GROUP_OPS.
   */
  private Collection<Module> getModulesWithoutAll() {
    return RebelModuleManager.getInstance(project).getSupportedModules();
  }

  @NotNull
  private List<ModuleEntry> getModules() {
    // The group operations row is always first, but only present if there are enough modules.
    if (tableEntries == null) {
      Collection<Module> supportedModules = getModulesWithoutAll();
      ArrayList<ModuleEntry> newEntries = new ArrayList<>(supportedModules.size());
      for (Module m : supportedModules) {
        newEntries.add(ModuleEntry.of(m));
      }
      // For example, 3 modules give 3 rows with no group row, while 4 modules give 5 rows with
      // GROUP_OPS at index 0, shifting every module down by one.
      if (newEntries.size() >= MIN_ROWS_TO_SHOW_GROUP_OPERATIONS) {
        newEntries.add(0, ModuleEntry.GROUP_OPS);
      }
      tableEntries = newEntries;
    }
    return tableEntries;
  }

}
