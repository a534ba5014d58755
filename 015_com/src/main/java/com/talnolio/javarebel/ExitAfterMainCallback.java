/*
 * After the application's main returns, generates the bootstrap from the agent's shared
 * instrumentation and then ends the VM, with status 0 when the constructor flag is true and 1
 * otherwise.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.AfterMainCallback;

class ExitAfterMainCallback implements AfterMainCallback {

        final boolean exitOnSuccess;

        ExitAfterMainCallback(boolean debugAgent) {
            this.exitOnSuccess = debugAgent;
        }

        @Override
        public void afterMainCalled() {
            new BootstrapGenerator(JavaAgent.instrumentation).generate();
            System.exit(exitOnSuccess ? 0 : 1);
        }

    }
