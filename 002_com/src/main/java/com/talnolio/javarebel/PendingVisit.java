/*
 * One jump held back by VersionGateVisitor: its opcode and target label.
 */
package com.talnolio.javarebel;

class PendingVisit {
  final int order;
  final Label payload;

  PendingVisit(int order, Label payload) {
    this.order = order;
    this.payload = payload;
  }
}
