/*
 * Holds the shared logger named "StateTransfer"; clearFieldValue reports its failures through it.
 */
package com.talnolio.javarebel;

public class StateTransferLog {
    public static final Logger2 log = Logger2.getLogger("StateTransfer");
}
