/*
 * Final wizard step. On entry it computes the script changes needed to enable JRebel for the
 * enabled domains and shows them through ConfirmForm. It also prepares, without running, a task
 * that writes those changes. Finishing runs the task inside a write action and registers the
 * server and its domains in the tree model. The patch field carries state from _init to commit and
 * doubles as the completeness flag: it is null after a failed computation or after any non-Finish
 * commit.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunUtils;
import com.talnolio.javarebel.idea.plugin.runner.args.OuterProgressMonitor;
import com.talnolio.serversetup.ide.Domain;
import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.jvm.JavaVM;

public class ConfirmStep extends AbstractWizardStepEx {


    private static Log log = LoggerManager.getInstance().getLogger("Intellij UI");
    private ConfirmForm form;
    private WizardData data;
    private List<ChangedFile> changes;
    private Runnable patch;
    private Project project;
    private ExternalServersTreeModel model;

    /**
     * Shared between _init, which computes the changes, and the patch task, which backs them up
     * and applies them.
     */
    final SimpleUpdater updater = new SimpleUpdater();

    public ConfirmStep(Project project, WizardData data, ExternalServersTreeModel model) {
        super("Confirm");
        this.form = new ConfirmForm(project, data);
        this.project = project;
        this.data = data;
        this.model = model;
    }

    @Override
    public void _init() {
        // Gives each enabled domain a Java home before the changes are computed: the wizard's
        // choice when one is set, otherwise what WizUtil.getJava picks for that domain.
        for (Domain domain : data.getEnabledDomains()) {
            JavaVM j = data.getJava(domain);
            if (j != null) {
                domain.selectedJavaHome = j;
            } else {
                domain.selectedJavaHome = WizUtil.getJava(domain);
            }
        }

        try {
            // Only computes the changes; no file is written until commit runs patch.
            changes = updater.processEnableJRebel(data.getInfo(), data.getEnabledDomains(), ModifierFactory.getInstance().make(data.getInfo()), JRebelRunUtils.getJRebel(), new OuterProgressMonitor(project));

            form.updateData(changes);

            patch = new Runnable() {
                @Override
                public void run() {
                    // Old backups are removed and new ones taken just before the files are
                    // written; this order must be kept.
                    updater.removeBackups(changes);
                    updater.addBackups(changes);
                    updater.applyChanges(changes);
                }
            };
        } catch (Exception e) {
            // Any failure leaves patch null, so isComplete reports false and the form shows the
            // error.
            log.debug(e);
            form.setError(e);
            patch = null;
        }
    }

    @Override
    public Icon getIcon() {
        return JRebelIcons.ZT_32x32;
    }

    @NotNull
    @Override
    public Object getStepId() {
        // Step ids link the steps: this one is "3", going back leads to "2", and a null next id
        // marks the last step.
        return "3";
    }

    @Nullable
    @Override
    public Object getNextStepId() {
        return null;
    }

    @Nullable
    @Override
    public Object getPreviousStepId() {
        return "2";
    }

    @Override
    public boolean isComplete() {
        return patch != null;
    }

    @Override
    public void commit(CommitType commitType) throws CommitStepException {
        if (commitType.equals(CommitType.Finish)) {
            if (patch != null) {
                // Runs the patch inside the IDE write action; the server is added to the model
                // only after the patch returns.
                ApplicationManager.getApplication().runWriteAction(patch);
                List<com.talnolio.serversetup.updater.model.Domain> domains = new ArrayList<com.talnolio.serversetup.updater.model.Domain>();
                // All domains from the wizard, not only the enabled ones, are converted and stored
                // with the server.
                for (Domain domain : data.getDomains()) {
                    domains.add(WizUtil.transform(domain));
                }
                model.addServer(new ServerWithDomains(data.getInfo(), domains));
            } else {
                log.error("patch == null @ " + this.getClass().getSimpleName());
                PopupManager.getInstance().create().setError().setText("Could not patch script(s)").execute();
            }
        } else {
            // Any other commit type, such as moving back, drops the prepared patch; _init builds a
            // new one when the step is entered again.
            patch = null;
        }
    }

    @Override
    public JComponent getComponent() {
        return form.getRootComponent();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return null;
    }
}
