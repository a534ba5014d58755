/*
 * Thread body that runs LicenseInitAction with the security manager lifted via SecurityController.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

final class LicenseInitTask implements Runnable {

    public void run() {
        SecurityController.doWithoutSecurityManager(new LicenseInitAction(this));
    }
}
