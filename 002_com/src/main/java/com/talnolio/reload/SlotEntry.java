package com.talnolio.reload;

/**
 * The module version that holds one method slot (name plus descriptor) of a class.
 */
class SlotEntry {

  volatile int version;

  SlotEntry(int version) {
    this.version = version;
  }

  void setVersion(int version) {
    this.version = version;
  }

  /**
   * A slot may pass to the module that holds it or to a later one, never back to an older module.
   */
  boolean isCompatibleWith(int module) {
    return version <= module;
  }
}
