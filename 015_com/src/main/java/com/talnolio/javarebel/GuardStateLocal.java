/*
 * Lazily gives each thread its own GuardState; enter and exit count nesting depth, and leaving the
 * outermost level clears the processed names, never dropping below zero.
 */
package com.talnolio.javarebel;

class GuardStateLocal extends ThreadLocal<GuardState> {

  protected GuardState createState() {
    return new GuardState();
  }

  public GuardState current() {
    return this.get();
  }

  public void enter() {
    current().depth++;
  }

  public void exit() {
    current().depth--;
    if (current().depth == 0) {
      current().reset();
    }
    if (current().depth < 0) {
      current().depth = 0;
    }
  }

  @Override
  protected GuardState initialValue() {
    return createState();
  }
}
