/*
 * Backs a Swing table that lists the project's modules, as returned by ModuleUtil.getJRebelModules
 * and sorted, with one checkbox column for JRebel and one for remote server support. When there
 * are at least four modules, a placeholder module is put at row 0; its checkboxes show whether
 * every real module has the feature on, and ticking them changes all real modules. The module list
 * is cached, and a message bus subscription to module events clears that cache. Each edit runs in
 * a background task. Group edits first ask for confirmation in a modal dialog on the UI thread,
 * and status text and repaints go through an optional MessageShower.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.ProjectTopics;
import com.intellij.mock.MockModule;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.actions.ToggleRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.util.ModuleUtil;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Function1;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * All modules with JRebel/Remoting columns.
 */
public class ModuleTableModel extends AbstractTableModel {

  private static final Log log = Log.getInstance(ModuleTableModel.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(ModuleTableModel.class);
  
  /* package */ static final int COLUMN_NAME = 0;
  /* package */ static final int COLUMN_JREBEL = 1;
  /* package */ static final int COLUMN_REMOTING = 2;
  /**
   * Stands for the "all modules" row and is always recognised by reference comparison, never by
   * name.
   */
  private static final MockModule FAKE_MODULE_FOR_GROUP_OPS = new MockModule(() -> {});
  /**
   * For example, three modules give three rows, while four modules give five rows with this
   * placeholder first.
   */
  private static final int MIN_ROWS_TO_SHOW_GROUP_OPERATIONS = 4; //module count from which the set/unset all row is shown
  private final Project project;
  private final ModuleManager manager;
  /**
   * Row count last reported by getRowCount, used to detect that the cached list has changed size.
   */
  private int lastLen;
  /**
   * Null means the list must be rebuilt on the next getModules call.
   */
  private List<Module> modules = null;
  private MessageShower messageShower;

  ModuleTableModel(Project project) {
    this.project = project;
    manager = ModuleManager.getInstance(project);

    // any module change invalidates the cached module list
    MessageBusConnection messageBus = project.getMessageBus().connect();
    // The handler ignores which listener method fired and its arguments; every event on the topic
    // just drops the cache.
    messageBus.setDefaultHandler((method, os) -> modules = null);
    messageBus.subscribe(ProjectTopics.MODULES);
  }

  void setMessageShower(MessageShower shower) {
    messageShower = shower;
  }

  public int getRowCount() {
    int len = getModules().size();
    // Reading the size may rebuild the cache, so a changed count (say 5 to 6 after a module is
    // added) fires a data-changed event from inside getRowCount to make the table re-query every
    // cell.
    if(lastLen != len) {
      lastLen = len;
      fireTableDataChanged();
    }
    return len;
  }

  public int getColumnCount() {
    return 3;
  }

  public String getColumnName(int column) {
    // there is a "fake" row for all modules above these columns
    return "";
  }

  public Class<?> getColumnClass(int columnIndex) {
    // Boolean column classes let JTable use its default checkbox renderer and editor; the name
    // column hands over the Module itself for rendering.
    return columnIndex == COLUMN_NAME ? Module.class : Boolean.class;
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex != COLUMN_NAME;
  }

  /**
   * Returns null for -1, the JTable value for no selection, and for a row past the end, which can
   * happen right after the cache was rebuilt smaller.
   */
  @Nullable Module getObjectAt(int row) {
    if (row == -1) {
      return null;
    }
    List<Module> modules = getModules();
    if (modules.size() > row) {
      return modules.get(row);
    }

    return null;
  }

  /**
   * Only the placeholder row has tooltips, and each one names what a click would do: if every
   * module already has JRebel, the text offers to disable it.
   */
  String getTooltip(int rowIndex, int columnIndex) {
    Module m = getObjectAt(rowIndex);
    if (m == FAKE_MODULE_FOR_GROUP_OPS) {
      switch (columnIndex) {
        case COLUMN_NAME : return null;
        case COLUMN_JREBEL : return isJREnabledForModule(m) ? "Disable JRebel for all modules." : "Enable JRebel for all modules.";
        case COLUMN_REMOTING : return isRemoteEnabledForModule(m) ? "Disable remote server support for all modules." : "Enable remote server support for all modules.";
        default : throw new Error("Unexpected column : " + columnIndex);
      }
    }
    return null;
  }
  
  private boolean isJRSelectAllChecked() {
    Function1<Module, Boolean> rebel = (Module m) -> new IntellijIdeModule(m).isJRebelEnabled();
    return isTrueForAllModules(rebel);
  }

  private boolean isRemoteSelectAllChecked() {
    Function1<Module, Boolean> remote = (Module m) -> new IntellijIdeModule(m).isRemoteServerSupportEnabled();
    return isTrueForAllModules(remote);
  }

  /**
   * Returns true for an empty module list, and stops at the first module that fails the check.
   */
  private boolean isTrueForAllModules(Function1<Module, Boolean> check) {
    for(Module m : getModulesWithoutAll()) {
      if(!check.apply(m)) {
        return false;
      }
    }
    return true;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    Module module = getObjectAt(rowIndex);
    switch (columnIndex) {
      case COLUMN_NAME: {
        return module;
      }
      case COLUMN_JREBEL : {
        // For the placeholder row this is an aggregate over all real modules, so one cell may
        // check every module.
        return isJREnabledForModule(module);
      }
      case COLUMN_REMOTING : {
        return isRemoteEnabledForModule(module);
      }
      default : throw new Error("Unexpected column : " + columnIndex);
    }
  }

  private boolean isJREnabledForModule(Module module) {
    if (module == FAKE_MODULE_FOR_GROUP_OPS) {
      return isJRSelectAllChecked();
    }
    return new IntellijIdeModule(module).isJRebelEnabled();
  }

  private boolean isRemoteEnabledForModule(Module module) {
    if (module == FAKE_MODULE_FOR_GROUP_OPS) {
      return isRemoteSelectAllChecked();
    }
    return new IntellijIdeModule(module).isRemoteServerSupportEnabled();
  }

  private void changeJRStateForModule(Module module, boolean state) {
    // The rebel XML is refreshed before either branch acts on the module.
    RebelXML.getInstance(module).refresh();
    if (state) {
      // The facet is created before it is conditionally enabled, because the enable step works on
      // that facet.
      JRebelFacetAction.createFacet(module);
      ToggleRebelFacetAction.conditionalEnableJRebelFacet(module, false, false);
      showMessage("Redeploy project to apply configuration.");
      consoleLog.info("JRebel enabled for project {}. Redeploy project to apply configuration.", module == null ? "***" : module.getName());
    }
    else {
      RemotingUtils.getInstance(module).disableJRebel();
      // Passes null instead of the redeploy text, so disabling never leaves that instruction
      // shown.
      showMessage(null);
    }
    repaintModule(module);
  }

  private void changeRemoteStateForModule(Module module, boolean state) {
    if (state) {
      // As with JRebel, the facet is created first, then remoting is initialised for the module.
      JRebelFacetAction.createFacet(module);
      RemotingUtils.getInstance(module).initRemoting();
      showMessage("Redeploy project to apply configuration.");
      consoleLog.info("Remote enabled for project {}. Redeploy project to apply configuration.", module == null ? "***" : module.getName());
    }
    else {
      RemotingUtils.getInstance(module).deleteRemoting();
      showMessage(null);
    }
    repaintModule(module);
  }

  private void repaintModule(Module module) {
    if (messageShower != null) {
      // The change methods run on a background task thread, so the repaint is posted to the Swing
      // event thread.
      SwingUtilities.invokeLater(() -> messageShower.repaintModuleInfo(module));
    }
  }

  private void changeJRStateForAllModules(boolean state) {
    // One confirmation covers the whole loop; only modules whose current state differs from the
    // requested one are changed, so modules that already match get no facet work, message or
    // repaint.
    if (confirmJRebel(state)) {
      for (Module m : getModulesWithoutAll()) {
        if (isJREnabledForModule(m) != state) {
          changeJRStateForModule(m, state);
        }
      }
    }
  }

  private boolean confirmJRebel(boolean state) {
    // Enabling shows a dialog with a "Proceed" button, while disabling shows a plain question
    // dialog.
    if (state) {
      return showProceedDialogAndGetResult(
        "Enable JRebel",
        "Enabling JRebel for all projects might take some time.",
        RebelImage.ZT_16X16.getImage()
      );
    }

    return showQuestionDialogAndGetResult(
      "Disable JRebel",
      "Are you sure you want to disable JRebel for all projects?",
      RebelImage.ZT_16X16.getImage()
    );
  }

  private void changeRemoteForAllModules(boolean state) {
    if (confirmRemote(state)) {
      for (Module m : getModulesWithoutAll()) {
        if (isRemoteEnabledForModule(m) != state) {
          changeRemoteStateForModule(m, state);
        }
      }
    }
  }

  private boolean confirmRemote(boolean state) {
    if (state) {
      return showProceedDialogAndGetResult(
        "Enable JRebel remote server support",
        "Enabling JRebel remote server support for all projects might take some time.",
        RebelImage.CLOUD_16X16.getImage()
      );
    }

    return showQuestionDialogAndGetResult(
      "Disable JRebel remote server support",
      "Are you sure you want to disable JRebel Remote server support for all projects?",
      RebelImage.CLOUD_16X16.getImage()
    );
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // The placeholder row routes to the group operations and any other row to the single-module
    // ones; the value is cast to Boolean as supplied by the checkbox editor.
    Module module = getObjectAt(rowIndex);
    if (module == FAKE_MODULE_FOR_GROUP_OPS) {
      switch (columnIndex) {
        // Name cells are not editable per isCellEditable, so this case does nothing.
        case COLUMN_NAME : break;
        case COLUMN_JREBEL : {
          changeModuleState(() -> changeJRStateForAllModules((Boolean)aValue));
          break;
        }
        case COLUMN_REMOTING : {
          changeModuleState(() -> changeRemoteForAllModules((Boolean)aValue));
          break;
        }
        default : throw new Error("Unexpected column : " + columnIndex);
      }
      
    }
    else {
      switch (columnIndex) {
        case COLUMN_NAME : break;
        case COLUMN_JREBEL : {
          changeModuleState(() -> changeJRStateForModule(module, (Boolean)aValue));
          break;
        }
        case COLUMN_REMOTING : {
          changeModuleState(() -> changeRemoteStateForModule(module, (Boolean)aValue));
          break;
        }
        default : throw new Error("Unexpected column [" + columnIndex + ']');
      }
    }
  }

  private void changeModuleState(Runnable r) {
    // The change runs in a backgroundable task under the project, keeping module and XML work off
    // the event thread.
    Task.Backgroundable task = new Task.Backgroundable(project, "JRebel module state change") {

      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          r.run();
        }
        catch (Exception e) {
          log.warn("State change failed", e);
          if (messageShower != null) {
            messageShower.showMessage("Module state change failed", 0);
          }
        }
      }
    };
    task.queue();
  }

  private void showMessage(@Nullable String message) {
    if (messageShower != null) {
      // 20 seconds are converted to 20000 milliseconds for the shower.
      messageShower.showMessage(message, TimeUnit.SECONDS.toMillis(20));
    }
  }
  
  private boolean showProceedDialogAndGetResult(String title, String message, Image image) {
    return showOnUiThread(() -> new QuestionDialog(title, message, Messages.getQuestionIcon(), image)
      .setButtonOkText("Proceed"));
  }

  private boolean showQuestionDialogAndGetResult(String title, String message, Image image) {
    return showOnUiThread(() -> new QuestionDialog(title, message, Messages.getQuestionIcon(), image));
  }

  /**
   * Builds and shows the modal dialog on the UI thread, as the background task must not, and waits
   * for the answer.
   */
  private boolean showOnUiThread(Supplier<QuestionDialog> dialog) {
    // A one-element array lets the lambda hand the dialog answer back out.
    boolean[] result = new boolean[1];
    // invokeAndWait blocks the calling background thread until the dialog is closed, so the group
    // loop only starts after the user answers.
    ApplicationManager.getApplication().invokeAndWait(
      () -> result[0] = dialog.get().showDialog(WindowManager.getInstance().getFrame(project)).getResult(),
      ModalityState.defaultModalityState());
    return result[0];
  }

  private List<Module> getModulesWithoutAll() {
    // Copies the list so that removing the placeholder never alters the cached list that backs the
    // table rows.
    List<Module> list = new ArrayList<Module>(getModules());
    list.remove(FAKE_MODULE_FOR_GROUP_OPS);
    return list;
  }

  @NotNull
  private List<Module> getModules() {
    // The cached list already includes the placeholder when one was added.
    if (modules != null) {
      return modules;
    }

    List<Module> modules = ModuleUtil.getJRebelModules(manager);
    // Sorting happens before the placeholder is inserted, so it always stays at index 0 whatever
    // the comparator would say about it.
    Collections.sort(modules, UiUtil.MODULE_COMPARATOR);

    if (modules.size() >= MIN_ROWS_TO_SHOW_GROUP_OPERATIONS) {
      modules.add(0, FAKE_MODULE_FOR_GROUP_OPS);
    }
    
    // Caches this same mutable list; later calls return it until a module event resets the field
    // to null.
    return this.modules = modules;
  }

}
