package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * A method node that returns the same label instruction for each use of
 * the same label.
 */
class LabelCacheMethod extends CodeBlock {
    private final Map<Label, LabelInsn> labelCache = new HashMap<Label, LabelInsn>();

    public LabelCacheMethod(int api, int access, String name, String desc, String signature, String[] exceptions) {
        super(api, access, name, desc, signature, exceptions);
    }

    @Override
    public LabelInsn getLabelNode(Label l) {
        // Each Label maps to one LabelInsn for the life of this node. Identity lookups such as
        // indexOf and the label sets in MethodGraph therefore see a single instance per label.
        LabelInsn labelInsn = labelCache.get(l);
        if (labelInsn == null) {
            labelInsn = new LabelInsn();
            labelCache.put(l, labelInsn);
        }
        return labelInsn;
    }
}
