/*
 * Swing table model listing the project's modules that RebelXmlUtils.isRebelXmlAllowed accepts,
 * sorted by UiUtil.MODULE_COMPARATOR, with a name column and two checkbox columns for JRebel and
 * remote-server support. getModules builds the module list lazily and keeps it until any message
 * on the project's MODULES topic clears it through handle. getRowCount then notices a size change
 * and fires a data-changed event. Reading a checkbox asks RebelXML or RemotingUtils for the
 * current state. Writing one runs the enable or disable path, sometimes after a warning or
 * confirmation dialog, then fires a cell update and lets the optional MessageShower repaint and
 * show a status message.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.ProjectTopics;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.MessageHandler;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.actions.GenerateRebelAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.awt.Image;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class ModuleTableModel extends AbstractTableModel implements MessageHandler {
  private static final Log log = Log.getInstance(ModuleTableModel.class);

  private ModuleManager manager;

  /**
   * Row count last reported by getRowCount; it starts at 0, so the first non-empty list triggers
   * one data-changed event.
   */
  private int lastLen;

  public static final int COLUMN_NAME = 0;
  public static final int COLUMN_JREBEL = 1;
  public static final int COLUMN_REMOTING = 2;

  /**
   * Cached filtered and sorted list; null means stale, and the next getModules call rebuilds it.
   */
  private List<Module> modules = null;

  /**
   * Optional status sink; both places that use it check it for null first.
   */
  private MessageShower messageShower;

  public ModuleTableModel(Project project) {
    this.manager = ModuleManager.getInstance(project);

    // This model is the connection's default handler, so every method invoked on the MODULES topic
    // arrives in handle rather than in a typed listener.
    MessageBusConnection messageBus = project.getMessageBus().connect();
    messageBus.setDefaultHandler(this);
    messageBus.subscribe(ProjectTopics.MODULES);
  }

  @Override
  public void handle(Method method, Object... objects) {
    // We have to reset the modules on the list change
    modules = null;
  }

  public void setMessageShower(MessageShower messageShower) {
    this.messageShower = messageShower;
  }

  @Override
  public int getRowCount() {
    int len =  getModules().size();
    // Only the size is compared: if a rebuild yields 4 modules after 3, lastLen becomes 4 and the
    // table reloads, but a rebuild with the same count fires nothing.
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
    // Boolean columns make JTable use its checkbox renderer and editor for the JRebel and remoting
    // columns.
    return columnIndex == 0 ? Module.class : Boolean.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex != 0;
  }

  @Nullable
  public Module getObjectAt(int row) {
    // -1 is JTable's no-selection index; an index past the end also yields null instead of
    // throwing.
    if (row == -1) return null;
    List<Module> modules = getModules();
    if (modules.size() > row) return modules.get(row);
    return null;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Module module = getObjectAt(rowIndex);

    switch(columnIndex) {
    case COLUMN_NAME: {
      return module;
    }
    case COLUMN_JREBEL: {
      // Presence of rebel.xml is read through RebelXML's cache, passing a one-second TimeAmount.
      return RebelXML.getInstance(module).existsInCache(TimeAmount.seconds(1L));
    }
    case COLUMN_REMOTING: {
      return RemotingUtils.getInstance(module).isRemotingEnabled();
    }
    default: {
      // Any index other than the three column constants is raised as an Error.
      throw new Error("Unexpected column [" + columnIndex + ']');
    }
    }
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    Module module = getObjectAt(rowIndex);

    MessageShower shower = messageShower;

    switch(columnIndex) {
      case COLUMN_JREBEL: {
        // fall through
      }
      // The JRebel column also reaches this branch; true enables JRebel, and false disables it
      // only after the user confirms.
      case COLUMN_NAME: {
        if (((Boolean)aValue)) {
          RebelXML.getInstance(module).refresh();

          if (!verifyGradleMetadataExists(module)) {
            // Returning here also skips the cell update and the repaint below.
            return;
          }

          GenerateRebelAction.generateIfChanged(module, false);

          refreshRebelXmlAndShowMessage(module, "JRebel enabled!");
        }
        else {
          if (wouldLikeToDisableJRebel(module)) {
            RebelXML.getInstance(module).refresh();

            RemotingUtils.getInstance(module).disableJRebel();
            // A null message is passed to the shower after disabling.
            refreshRebelXmlAndShowMessage(module, null);
          }
        }
        break;
      }
      case COLUMN_REMOTING: {
        if (((Boolean)aValue)) {
          // The facet is created before remoting is initialised for the module.
          JRebelFacetAction.createFacet(module);
          RemotingUtils.getInstance(module).initRemoting();
          refreshRebelXmlAndShowMessage(module, "Enabled remote server use!");
        }
        else {
          if (wouldLikeToDisableJRebelRemote(module)) {
            RemotingUtils.getInstance(module).deleteRemoting();
            refreshRebelXmlAndShowMessage(module, null);
          }
        }
        break;
      }
      default:
        throw new Error("Unexpected column [" + columnIndex + ']');
    }
    // This also fires when the user declined a disable, so the table re-reads getValueAt and the
    // checkbox goes back to the real state.
    fireTableCellUpdated(rowIndex, columnIndex);

    if (shower != null) {
      shower.repaintModuleInfo(module);
    }
  }

  private boolean verifyGradleMetadataExists(Module module) {
    // Only Gradle modules need the metadata file; other modules pass straight through.
    if (!RebelXmlUtils.isGradleModule(module)) return true;

    File gradleConfig = RebelXmlUtils.getGradleConfigFileAtBuildFolder(module);
    if (gradleConfig.exists()) return true;

    log.info("Gradle config missing for module: {}, '{}'", module, gradleConfig);

    String title = "JRebel rebel.xml generation";
    String message = "<html>Unable to find project metadata for IntelliJ. This might lead to generation of incomplete rebel.xml. " +
        "<br /><br />It is recommended to run <b>Build project</b> in your IDE before you proceed. </html>";

    // The OK button is relabelled Cancel, so a true result means the user chose to stop; Continue
    // anyway gives false and lets generation go on.
    boolean userCanceled = new QuestionDialog(title, message, Messages.getWarningIcon(), RebelImage.ZT_13X13.getImage()).setButtonOkText("Cancel")
      .setButtonCancelText("Continue anyway")
      .showDialog(WindowManager.getInstance().getFrame(module.getProject())).getResult();

    return !userCanceled;
  }

  private void refreshRebelXmlAndShowMessage(@NotNull Module module, @Nullable String message) {
    RebelXML.getInstance(module).existsInCacheRefresh();
    if (messageShower != null) {
      // The message, which may be null, is passed to the shower with a duration of 20000.
      messageShower.showMessage(message, 20000);
    }
  }

  private boolean wouldLikeToDisableJRebel(Module module) {
    String message = "Are you sure you want to disable JRebel for " + module.getName() + "?";
    String title = "Disable JRebel";
    return showQuestionDialogAndGetResult(module, title, message, RebelImage.ZT_16X16.getImage());
  }

  private boolean wouldLikeToDisableJRebelRemote(Module module) {
    String message = "Are you sure you want to disable remote server support for " + module.getName() + "?";
    String title = "Disable JRebel remote server support";
    return showQuestionDialogAndGetResult(module, title, message, RebelImage.CLOUD_16X16.getImage());
  }

  private boolean showQuestionDialogAndGetResult(Module module, String title, String message, Image image) {
    QuestionDialog dialog = new QuestionDialog(title, message, Messages.getQuestionIcon(), image);
    dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
    // The result is read after showDialog; both callers take true as confirmation.
    return dialog.getResult();
  }

  @NotNull
  private List<Module> getModules() {
    if (modules != null) return modules;

    final List<Module> modules = new ArrayList<>();
    for (Module module : manager.getModules()) {
      // Modules rejected here never appear as rows.
      if (RebelXmlUtils.isRebelXmlAllowed(module)) {
        modules.add(module);
      }
    }
    Collections.sort(modules, UiUtil.MODULE_COMPARATOR);

    this.modules = modules;
    return modules;
  }

}
