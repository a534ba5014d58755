/*
 * Collects a support request from the user and submits it in the background. openDialog shows
 * SupportDialog on the event thread and waits for it; when the user confirms, it passes the form
 * data to sendSupportFormData. That method stores the comment and email through
 * SupportFormInfoProvider. It then runs a cancellable background task whose SupportDataSender
 * packs and sends the report and reports each stage to the progress indicator.
 * IntellijSupportInfoProvider supplies the IDE log file, the debugger log name and the log-level
 * hint shown in the form.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.SystemInfo;
import com.talnolio.javarebel.idea.plugin.settings.AdvancedConfigurable;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.io.File;
import java.nio.file.Paths;

import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportForm;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider;

public class SupportAction extends AnAction {
    private static final Log log = Log.getInstance(SupportAction.class);

    public static void sendSupportFormData(@Nullable final SupportFormData data) {
        // Null data, which getData returns when no form was built, sends nothing and stores
        // nothing.
        if (data != null) {
            // Comment and email are stored before sending; the comment is cleared only on
            // COMPLETED, so after an error or a cancel it stays stored.
            SupportFormInfoProvider.storeComment(data.getComment());
            SupportFormInfoProvider.storeEmail(data.getEmail());

            // The task has no project and can be cancelled; the sender sees cancellation through
            // progressIndicator::isCanceled.
            ProgressManager.getInstance().run(new Task.Backgroundable(null, "Submit a Support Ticket to JRebel team", true) {
                private volatile SupportDataSender sender;

                @Override
                public void run(@NotNull final ProgressIndicator progressIndicator) {
                    // The sender is kept in a volatile field of the task, assigned here on the
                    // background thread.
                    sender = new SupportDataSender(progressIndicator::isCanceled, data, new SupportDataSender.StageListener() {
                        @Override
                        public void onStageChanged(@NotNull final SupportDataSender supportDataSender,
                                                   @NotNull final SupportDataSender.Stage stage,
                                                   @Nullable final String note) {
                            // Each stage sets a fixed progress fraction: INIT 0.1, PACK 0.2, SEND
                            // 0.75, and 1 for each of COMPLETED, ERROR and CANCELED.
                            switch (stage) {
                                case INIT: {
                                    progressIndicator.setText("Starting");
                                    progressIndicator.setFraction(0.1);
                                    break;
                                }
                                case PACK: {
                                    progressIndicator.setText("Packing");
                                    progressIndicator.setFraction(0.2);
                                    break;
                                }
                                case SEND: {
                                    progressIndicator.setText("Sending");
                                    progressIndicator.setFraction(0.75);
                                    break;
                                }
                                case COMPLETED: {
                                    progressIndicator.setText("Completed");
                                    progressIndicator.setFraction(1);
                                    SupportFormInfoProvider.storeComment(null);
                                    break;
                                }

                                case ERROR: {
                                    progressIndicator.setText("Error");
                                    progressIndicator.setFraction(1);
                                    // The note passed with the ERROR stage becomes the logged
                                    // error message.
                                    log.error(note);
                                    break;
                                }

                                case CANCELED: {
                                    progressIndicator.setText("Canceled");
                                    progressIndicator.setFraction(1);
                                    break;
                                }
                                default:
                                    // Any stage not handled above throws at once.
                                    throw new IllegalStateException("Unexpected stage " + stage);
                            }
                        }
                    }, SupportDataSender.IDE.INTELLIJ);

                    try {
                        // Packing and sending run synchronously on this background thread. An
                        // exception here is logged, and the user also gets an error notification
                        // in the IDE area.
                        sender.syncPackAndSend();
                    } catch (final Exception anyException) {
                        log.error("Unexpected exception during report sending", anyException);
                        UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
                            .setMessage(new HtmlMessageProducer("Submit a Support Ticket", "Unexpected exception detected"))
                            .send();
                    }
                }
            });
        }
    }

    /**
     * Shows the support dialog and sends the entered data when the user confirms it.
     *
     * @param p the current {@link Project}, may be null
     */
    public static void openDialog(@Nullable final Project p) {
        // invokeAndWait blocks the caller until the dialog has closed and the data has been handed
        // off, using the caller's current modality state.
        ApplicationManager.getApplication().invokeAndWait(() -> {
            final SupportDialog dialog = new SupportDialog(p);
            // showAndGet is true only when the dialog closed through OK, which doOKAction allows
            // only when the form can send.
            if (dialog.showAndGet()) {
                sendSupportFormData(dialog.getData());
            }
        }, ModalityState.current());
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
        openDialog(e.getProject());
    }

    /**
     * {@link org.zeroturnaround.jrebel.ide.common.support.SupportFormInfoProvider} implementation for the IntelliJ
     * generated report.
     */
    private static class IntellijSupportInfoProvider extends SupportFormInfoProvider {
        @NotNull
        @Override
        public String getTooltipHowToChangeLogLevel() {
            return "You can change the JRebel agent log level from Preferences > JRebel > Advanced.";
        }

        @NotNull
        @Override
        public File getIdeLogFile() {
            // The IDE log is taken as idea.log inside the IDE's log directory.
            return Paths.get(PathManager.getLogPath()).resolve("idea.log").toFile();
        }

        @Nullable
        protected String getIdeDebuggerLogName() {
            return "jrebel-intellij-debugger.log";
        }
    }

    private static class SupportDialog extends DialogWrapper {
        private final SupportFormInfoProvider infoProvider;
        private volatile SupportForm theForm;
        private final Project project;

        SupportDialog(final Project project) {
            super(project);
            this.project = project;
            // Validation is delayed by 1000 milliseconds.
            setValidationDelay(1000);
            // The info provider must exist before init(), because init() builds the content
            // through createCenterPanel, which passes it to the form.
            infoProvider = new IntellijSupportInfoProvider();
            init();
            setTitle("Submit a Support Ticket");
            setOKButtonText("Send");
            getWindow().setIconImage(RebelImage.ZT_16X16.getImage());
            SupportDialogOnboardingNotifier.recordSupportDialogOpened();
        }

        @Nullable
        public SupportFormData getData() {
            // Stays null when the center panel was never created.
            SupportFormData result = null;
            if (theForm != null) {
                result = theForm.getData();
            }
            return result;
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            // The form is created once; any later call returns the same panel.
            if (theForm == null) {
                theForm = new SupportForm(infoProvider, new SupportForm.FormValueChangeListener() {
                    @Override
                    public void closeWindowWithCancel() {
                        // Closing from inside the form goes through the dialog's normal cancel
                        // path, so showAndGet returns false.
                        doCancelAction();
                    }

                    @Override
                    public void openAdvancedSettings() {
                        // Opens the Advanced settings page for the dialog's project.
                        ShowSettingsUtil.getInstance().showSettingsDialog(project, AdvancedConfigurable.class);
                    }
                });
            }
            return theForm;
        }

        @Override
        protected void doOKAction() {
            // When the form cannot send, the dialog stays open and the failed press is handed to
            // the form instead.
            if (theForm.canSend()) {
                super.doOKAction();
            } else {
                theForm.triggerInvalidOkPressed();
            }
        }

        @Override
        protected Action @NotNull [] createActions() {
            // On macOS Cancel comes before Send; on other systems Send comes first.
            if (SystemInfo.isMac) {
                return new Action[]{getCancelAction(), getOKAction()};
            } else {
                return new Action[]{getOKAction(), getCancelAction()};
            }
        }
    }
}
