/*
 * Holds one jump instruction's opcode and target label so it can be replayed later.
 */
package com.talnolio.javarebel;

class BufferedEvent {

  final int opcode;

  final Label label;

  BufferedEvent(int opcode, Label label) {
    super();
    this.opcode = opcode;
    this.label = label;
  }

} // class BufferedEvent
