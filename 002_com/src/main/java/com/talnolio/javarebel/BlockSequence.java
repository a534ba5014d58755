/*
 * Tracks one block of flow nodes: start is fixed, while end, zeros and the changed and restarted
 * flags stay mutable, and inputs and outputs count how often each value enters or leaves the
 * block. recordInput and recordOutput feed those counts, sameAs compares them with another pair of
 * count maps, and copy clones only the scalar state.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Optimizer state for a range of flow nodes, with counts of the values
 * it takes in and gives out.
 */
class BlockSequence {
    final int start;
    int end;

    int zeros = 0;

    boolean changed = false;
    boolean restarted = false;

    final Set<FlowNode> nodes = new HashSet<FlowNode>(1);

    /**
     * Keyed by identity, so two distinct values with equal types are counted separately, even
     * though FlowValue.equals compares types.
     */
    final Map<FlowValue, AtomicInteger> inputs = new IdentityHashMap<FlowValue, AtomicInteger>(1);
    final Map<FlowValue, AtomicInteger> outputs = new IdentityHashMap<FlowValue, AtomicInteger>(1);

    final boolean extended;

    BlockSequence(int start, boolean extended){
        this.start = start;
        this.end = start;
        this.extended = extended;
    }

    void recordInput(FlowValue value) {
        MethodSplitter.incrementCount(value, inputs);
    }

    void recordOutput(FlowValue value) {
        MethodSplitter.incrementCount(value, outputs);
    }

    /**
     * A block with no recorded values matches anything. If the given maps have different key sets,
     * only the given counts must reappear, with equal values, in this block's maps. If they share
     * a key set, this block's own key sets must agree too, and its counts must reappear in the
     * given maps.
     */
    boolean sameAs(Map<FlowValue, AtomicInteger> inputs,
            Map<FlowValue, AtomicInteger> outputs) {
        if (this.inputs.isEmpty() && this.outputs.isEmpty()) {
            return true;
        }
        if (!inputs.keySet().equals(outputs.keySet())) {
            return countsMatch(inputs, this.inputs) && countsMatch(outputs, this.outputs);
        }

        if (!this.inputs.keySet().equals(this.outputs.keySet())) {
            return false;
        }

        return countsMatch(this.inputs, inputs) && countsMatch(this.outputs, outputs);
    }

    /**
     * Checks in one direction only: every entry of a needs an equal count in b, extra keys in b
     * are ignored, and an empty a always matches.
     */
    private static boolean countsMatch(Map<FlowValue, AtomicInteger> a,
            Map<FlowValue, AtomicInteger> b) {
        for (Map.Entry<FlowValue, AtomicInteger> e : a.entrySet()) {
            AtomicInteger cb = b.get(e.getKey());
            if (cb == null || e.getValue().intValue() != cb.intValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The copy starts with empty nodes, inputs and outputs.
     */
    BlockSequence copy(){
        BlockSequence copy = new BlockSequence(start, extended);
        copy.end = end;
        copy.zeros = zeros;
        copy.changed = changed;
        copy.restarted = restarted;
        return copy;
    }

    @Override
    public String toString(){
        return "Seq[s=" + start + ",e=" + end + ",z=" + zeros +
            ",c=" + changed + ",r=" + restarted + ",e=" + extended + "]";
    }
}
