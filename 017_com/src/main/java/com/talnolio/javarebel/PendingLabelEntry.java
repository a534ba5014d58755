/*
 * Pairs a deferred jump opcode with its label for later replay.
 */
package com.talnolio.javarebel;

class PendingLabelEntry {

    final int opcode;

    final Label label;

    PendingLabelEntry(int opcode, Label label) {
        this.opcode = opcode;
        this.label = label;
    }
}
