/*
 * Holds one buffered jump instruction, its opcode and its target label, so that
 * DeferringMethodVisitor can replay it later.
 */
package com.talnolio.javarebel;

class BufferedCall {
  final int code;
  final Label payload;
  
  BufferedCall(int code, Label payload) {
    this.code = code;
    this.payload = payload;
  }
}
