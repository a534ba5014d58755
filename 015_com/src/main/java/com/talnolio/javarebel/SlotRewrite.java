/*
 * Pairs a monitor variable's slot index with the frames MonitorRewriter retypes for it.
 */
package com.talnolio.javarebel;

import java.util.List;

class SlotRewrite {
  final int localIndex;
  final List<FrameInsn> loadSites;

  SlotRewrite(int localIndex, List<FrameInsn> loadSites) {
    this.localIndex = localIndex;
    this.loadSites = loadSites;
  }
}
