/*
 * Application-level service that spots an installation made by a customized installer where a
 * license server URL is set but no license email is. For that case it can open the
 * email-requesting activation dialog, which is scheduled through SwingUtils.safeSwingOperation
 * after the preferred license has been stored.
 */
package com.talnolio.javarebel.idea.plugin.extinstaller;

import com.intellij.openapi.application.ApplicationManager;
import com.talnolio.javarebel.idea.plugin.settings.ActivationDialogController;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * This application component assists third-party installers
 * by launching the activation dialog when the license email is missing.
 */
public class ExtInstallerComponent {

    private final JRebelConfiguration conf = JRebelConfiguration.getDefault();

    public static ExtInstallerComponent getInstance() {
        return ApplicationManager.getApplication().getService(ExtInstallerComponent.class);
    }

    /**
     * True only when all three hold: the customized-installer property is present, a license
     * server URL is set, and the license email is null.
     */
    public boolean isCustomInstallerWithEmailMissing() {
        boolean customizedInstaller = wasInstalledByCustomizedInstaller();
        String licenseUrl = conf.licenseServerUrl().getValue();
        String licenseEmail = conf.licenseServerEmail().getValue();
        return customizedInstaller && licenseUrl != null && licenseEmail == null;
    }
    
    public boolean wasInstalledByCustomizedInstaller() {
        // Any non-null value of the property counts, whatever its content.
        return conf.getCustomProperty("rebel.installer.customized-for") != null;
    }

    public void launchActivationDialog() {
        // The preferred license is written before the dialog is scheduled, so it is already stored
        // when the dialog opens.
        JRebelConfiguration.getDefault().preferredLicense().setValue(1);
        SwingUtils.safeSwingOperation(() -> {
            ActivationDialogController adl = new ActivationDialogController();
            adl.showEmailRequestingDialog();
        });
    }
}
