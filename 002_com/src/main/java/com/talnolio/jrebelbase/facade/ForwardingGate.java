/*
 * Holds the single process-wide counter that ForwardingFacade's suspend and resume calls use.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ActivityCounter;

/**
 * A gate for forwarders
 */
class ForwardingGate {
    private ForwardingGate() {
    }

    static final ActivityCounter forwarder = new ActivityCounter();
}
