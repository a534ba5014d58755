package com.talnolio.jdi.util;

/**
 * Settings of how the wrappers act on the debugged VM.
 */
public final class VmUtil {

  private VmUtil() {
  }

  /**
   * Popping a frame of a reloaded method pops to the frame of its original class (its proxy
   * frame), which the filtered stacks hide from the IDE along with the Rebel frames between them.
   */
  public static boolean popToProxyFrame() {
    return true;
  }
}
