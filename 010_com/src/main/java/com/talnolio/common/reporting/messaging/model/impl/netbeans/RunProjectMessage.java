/*
 * Run-project report that adds a deploy-on-save flag to the parent's values. fillValues appends
 * the flag after the parent's entries, so the recorded value is whatever the field holds when
 * fillValues runs, null if the chainable setter was never called.
 */
package com.talnolio.common.reporting.messaging.model.impl.netbeans;

import com.talnolio.common.reporting.messaging.model.impl.ActivateMessage;

import org.zeroturnaround.javarebel.Licensing;

public class RunProjectMessage extends ActivateMessage {
    private Boolean isDeployOnSafeActivated;

    public RunProjectMessage(Licensing.SDKLicenseInfo license) {
        super(license);
        ide = "netbeans";
    }

    public String getName() {
        return "nb.runProject";
    }

    @Override
    protected void fillValues() {
        super.fillValues();
        addValue("deploy-on-save", isDeployOnSafeActivated);
    }

    public RunProjectMessage setIsDeployOnSafeActivated(Boolean isDeployOnSafeActivated) {
        this.isDeployOnSafeActivated = isDeployOnSafeActivated;
        return this;
    }
}
