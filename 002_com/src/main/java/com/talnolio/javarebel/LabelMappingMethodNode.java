/*
 * Copies method code so that every label it meets is replaced by a fresh one. The switch map
 * rewriter uses it to copy its instructions into a second method without sharing label objects.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps every label to a fresh one.
 *
 */
class LabelMappingMethodNode extends CodeBlock {

  private final Map<Label, Label> labelMap = new HashMap<Label, Label>();

  final EnumValuesRewriter outer;

  LabelMappingMethodNode(EnumValuesRewriter outer, final int api, final int access, final String name, final String desc,
                   final String signature, final String[] exceptions) {
    super(api, access, name, desc, signature, exceptions);
    this.outer = outer;
  }

  @Override
  protected LabelInsn getLabelNode(final Label label) {
    // The same source label always maps to the same fresh label, so jumps, try/catch ranges and
    // their targets stay consistent.
    Label l = labelMap.get(label);
    if (l == null) {
      l = new Label();
      labelMap.put(label, l);
    }
    return super.getLabelNode(l);
  }
}
