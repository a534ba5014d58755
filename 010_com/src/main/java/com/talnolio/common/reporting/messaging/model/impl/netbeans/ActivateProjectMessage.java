/*
 * Activation report for a project: keeps the parent's license-based values, sets the inherited ide
 * field to the netbeans value and returns a fixed event name from getName.
 */
package com.talnolio.common.reporting.messaging.model.impl.netbeans;

import com.talnolio.common.reporting.messaging.model.impl.ActivateMessage;

import org.zeroturnaround.javarebel.Licensing;

public class ActivateProjectMessage extends ActivateMessage {
    public ActivateProjectMessage(Licensing.SDKLicenseInfo license) {
        super(license);
        ide = "netbeans";
    }    
    
    public String getName() {
        return "nb.activatedForProject";
    }

}
