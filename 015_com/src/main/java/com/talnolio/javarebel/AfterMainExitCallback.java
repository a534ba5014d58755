/*
 * Runs once the application's main has returned: it loads the boot plugins, builds the bootstrap
 * from the agent's shared instrumentation, and then ends the JVM with exit status 0 or 1.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.AfterMainCallback;

final class AfterMainExitCallback implements AfterMainCallback {
    final boolean success;

    AfterMainExitCallback(boolean success) {
        this.success = success;
    }

    @Override
    public void afterMainCalled() {
        PluginManager.loadBootPlugins();
        new BootstrapBuilder(JRebelAgent.instrumentation).build();
        // JRebelAgent passes its bootstrap-run flag as success, so a run without that flag exits
        // with status 1.
        System.exit(success ? 0 : 1);
    }
}
