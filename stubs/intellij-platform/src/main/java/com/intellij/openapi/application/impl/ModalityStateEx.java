// Stand-in for the IntelliJ platform class com.intellij.openapi.application.impl.ModalityStateEx (the IDE's, not in
// openapi 7.0.3), which ModalityState creates by name for its NON_MODAL state; the IDE provides the real one.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ModalityState;

public class ModalityStateEx extends ModalityState {

  public boolean dominates(ModalityState anotherState) {
    return false;
  }

  public String toString() {
    return "NON_MODAL";
  }
}
