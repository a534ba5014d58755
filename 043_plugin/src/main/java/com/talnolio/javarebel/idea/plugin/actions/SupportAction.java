/*
 * Collects a support ticket in a modal dialog and sends it in a cancellable background task.
 * actionPerformed, open and the listener from activate all go through runAction, which builds the
 * dialog through SwingUtils.safeSwingOperation. When the user confirms with data present, the
 * comment and email are stored, and a SupportDataSender packs and sends the data. Each sender
 * stage is mapped to progress text and a fraction.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.SystemInfo;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.support.CancelFlagProvider;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportForm;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class SupportAction extends AnAction {
  private static final Log log = Log.getInstance(SupportAction.class);

  /**
   * Supplies the IntelliJ-specific hint on where the agent log level is changed, for the shared
   * support form.
   */
  private static class IntellijSupportInfoProvider extends SupportFormInfoProvider {

    @Override
    public
    @NotNull
    String getTooltipHowToChangeLogLevel() {
      return "You can change the JRebel agent log level from Preferences > JRebel > Advanced.";
    }
  }

  /**
   * Dialog with no parent project that hosts the shared SupportForm. It also records, through the
   * onboarding notifier, that the dialog was opened.
   */
  private static class SupportDialog extends DialogWrapper {
    private final SupportFormInfoProvider infoProvider;
    private volatile SupportForm theForm;

    SupportDialog() {
      super((Project)null);
      // The validation delay is set to 1000 milliseconds.
      setValidationDelay(1000);
      // infoProvider must be assigned before init(), because init() builds the center panel and
      // createCenterPanel passes infoProvider to the form.
      infoProvider = new IntellijSupportInfoProvider();
      init();
      setTitle("Submit a Support Ticket");
      setOKButtonText("Send");
      getWindow().setIconImage(RebelImage.ZT_16X16.getImage());
      SupportDialogOnboardingNotifier.recordSupportDialogOpened();
    }

    /**
     * Returns null while the form has not been built, for example if init() never ran.
     */
    public
    @Nullable
    SupportFormData getData() {
      SupportFormData result = null;
      if (theForm != null) {
        result = theForm.getData();
      }
      return result;
    }

    /**
     * The form is created once and reused on later calls. Its callbacks let it cancel the dialog
     * itself or jump to the advanced settings.
     */
    @Nullable
    protected JComponent createCenterPanel() {
      if (theForm == null) {
        theForm = new SupportForm(infoProvider, new SupportForm.FormValueChangeListener() {
          @Override
          public void closeWindowWithCancel() {
            doCancelAction();
          }

          @Override
          public void openAdvancedSettings() {
            OpenAdvancedSettingsAction.open();
          }
        });
      }
      return theForm;
    }

    /**
     * The dialog closes with OK only when the form says it can send. Otherwise the form is told
     * about the invalid press and the dialog stays open.
     */
    @Override
    protected void doOKAction() {
      if (theForm.canSend()) {
        super.doOKAction();
      } else {
        theForm.triggerInvalidOkPressed();
      }
    }

    /**
     * On macOS the buttons are ordered Cancel then Send. On other systems Send comes first.
     */
    protected
    @NotNull
    Action[] createActions() {
      if (SystemInfo.isMac) {
        Action[] actions = new Action[]{getCancelAction(), getOKAction()};
        if (actions == null)
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
            "com/talnolio/javarebel/idea/plugin/actions/SupportAction$SupportDialog", "createActions"));
        return actions;
      } else {
        Action[] actions = new Action[]{getOKAction(), getCancelAction()};
        if (actions == null)
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
            "com/talnolio/javarebel/idea/plugin/actions/SupportAction$SupportDialog", "createActions"));
        return actions;
      }
    }
  }

  public void actionPerformed(AnActionEvent e) {
    runAction();
  }

  public static void open() {
    runAction();
  }

  private static void runAction() {
    SwingUtils.safeSwingOperation(new Runnable() {
      @Override
      public void run() {
        final SupportDialog dialog = new SupportDialog();
        // showAndGet is true only when the dialog closed through OK, which doOKAction allows only
        // after canSend passes.
        if (dialog.showAndGet()) {
          final SupportFormData data = dialog.getData();
          if (data != null) {
            // The comment and email are stored before sending starts, so they are kept if sending
            // fails or is canceled.
            SupportFormInfoProvider.storeComment(data.getComment());
            SupportFormInfoProvider.storeEmail(data.getEmail());
            // The task's cancel flag is true. The sender polls progressIndicator.isCanceled
            // through CancelFlagProvider to stop when the user cancels.
            ProgressManager.getInstance().run(new Task.Backgroundable(null, "Submit a Support Ticket to JRebel team", true) {
              private volatile SupportDataSender sender;

              @Override
              public void run(@NotNull final ProgressIndicator progressIndicator) {
                sender = new SupportDataSender(new CancelFlagProvider() {
                  @Override
                  public boolean isCancelled() {
                    return progressIndicator.isCanceled();
                  }
                }, data, new SupportDataSender.StageListener() {
                  @Override
                  public void onStageChanged(
                    @NotNull SupportDataSender supportDataSender, @NotNull SupportDataSender.Stage stage, @Nullable String note
                  ) {
                    // The fraction moves 0.1 at INIT, 0.2 at PACK, 0.75 at SEND and 1.0 at any end
                    // stage. Only COMPLETED clears the stored comment, so a failed or canceled
                    // ticket keeps its text for the next dialog.
                    switch (stage) {
                      case INIT:
                        progressIndicator.setText("Starting");
                        progressIndicator.setFraction(0.1);
                        break;
                      case PACK:
                        progressIndicator.setText("Packing");
                        progressIndicator.setFraction(0.2);
                        break;
                      case SEND:
                        progressIndicator.setText("Sending");
                        progressIndicator.setFraction(0.75);
                        break;
                      case COMPLETED:
                        progressIndicator.setText("Completed");
                        progressIndicator.setFraction(1.0);
                        SupportFormInfoProvider.storeComment(null);
                        break;
                      case ERROR:
                        progressIndicator.setText("Error");
                        progressIndicator.setFraction(1.0);
                        log.error(note);
                        break;
                      case CANCELED:
                        progressIndicator.setText("Canceled");
                        progressIndicator.setFraction(1.0);
                        break;
                      default:
                        throw new IllegalStateException("Unexpected stage " + stage);
                    }
                  }
                }, SupportDataSender.IDE.INTELLIJ);
                try {
                  sender.syncPackAndSend();
                } catch (Exception ex) {
                  log.error("Unexpected exception during report sending", ex);
                  IdeaBalloon balloon = new IdeaBalloon("Submit a Support Ticket", "Unexpected exception detected", Level.ERROR, false);
                  balloon.show();
                }
              }
            });
          }
        }
      }
    });
  }

  /**
   * Returns a Swing listener, so any button can open the same support dialog.
   */
  public static ActionListener activate() {
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        runAction();
      }
    };
  }
}
