package com.talnolio.javarebel;

import java.util.List;

/**
 * Gives access to the matched field initialization sequences.
 */
public interface InitCallback {

  /**
   * Called when a sequence of field initialization instructions is detected.
   *
   * @param blocks
   *        the blocks of instructions to rewrite (one per assigned field).
   * @param maxStack
   *        the max stack of the constructor.
   * @param maxLocals
   *        the max locals of the constructor.
   */
  void onInitBlocks(List<MemberEntries> blocks, int maxStack, int maxLocals);
}
