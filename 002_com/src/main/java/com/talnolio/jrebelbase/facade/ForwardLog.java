package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.JRebelLogger;

class ForwardLog {
    /**
     * Shared logger for forwarding code, under the name Forward.
     */
    static final JRebelLogger log = JRebelLogger.getLogger("Forward");
}
