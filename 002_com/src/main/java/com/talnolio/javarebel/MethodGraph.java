package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A method's flow graph: its instructions together with one node per
 * instruction and the edges between those nodes.
 */
class MethodGraph {
    /**
     * nodes and insns are parallel arrays: nodes[i] belongs to insns[i]. linkEdges,
     * linkReferences, applyFrames and indexNodes all index one by the position of the other.
     */
    final String name;
    final CodeBlock method;
    final FlowNode[] nodes;
    final Instruction[] insns;

    MethodGraph(String name, CodeBlock method, FlowNode[] nodes, Instruction[] insns) {
        this.name = name;
        this.method = method;
        this.nodes = nodes;
        this.insns = insns;
    }

    /**
     * Runs flow analysis over the method and builds its graph.
     */
    static MethodGraph analyze(int api, String name, int version, CodeBlock method, boolean expand) {
        FlowInterpreter inter = new FlowInterpreter(api, TypeInterpreter.instance, TypeDescriptor.getReturnType(method.desc));
        Analyzer analyzer = new FlowAnalyzer(inter, method);
        try {
            analyzer.analyze(name, method);
        } catch (AnalysisException e) {
            // Wrapped unchecked, so analysis failures surface without callers declaring
            // AnalysisException.
            throw new IllegalStateException(e);
        }

        Frame<?>[] frames = analyzer.getFrames();
        Instruction[] insns = method.instructions.toArray();

        // Drop instructions the analysis never reached; unreached labels get an empty node.
        List<Frame<?>> l = new ArrayList<Frame<?>>(Arrays.asList(frames));
        // j is the position in l after earlier removals; it steps back on each removal to keep l
        // aligned with the instruction list. Example: if only instruction 2 is unreached and is
        // not a label, frame 3 then sits at l index 2.
        for (int i = 0, j = 0; i < frames.length; i++, j++) {
            Instruction insn = insns[i];
            if (frames[i] == null) {
                if (insn instanceof LabelInsn) {
                    // Unreached labels stay because local variable and try-catch entries still
                    // point at them. The empty node keeps linkEdges from dereferencing a null
                    // frame.
                    l.set(j, new FlowNode(0, 0));
                } else {
                    method.instructions.remove(insns[i]);
                    l.remove(j--);
                }
            }
        }

        // Re-read after the removals, so insns lines up index by index with l.
        insns = method.instructions.toArray();
        for (Iterator<LocalVariableInfo> i = method.localVariables.iterator(); i.hasNext(); ) {
            LocalVariableInfo lv = i.next();
            int start = method.instructions.indexOf(lv.start);
            int end = method.instructions.indexOf(lv.end);
            boolean keep = false;
            // The range includes the end label. An entry is kept if any split point falls between
            // start and end.
            for (int j = start; j <= end; j++) {
                if (MethodSplitter.isSplitPoint(method.instructions.get(j))) {
                    keep = true;
                    break;
                }
            }
            // Remove lvt entry if there is no split point inside it.
            if (!keep) {
                i.remove();
            }
        }

        MethodGraph graph = new MethodGraph(name, method, toNodeArray(l), insns);
        // The analyzer has already recorded successors for load, store and ret edges; this adds
        // the local variable ones.
        graph.linkEdges();

        if (expand) {
            graph.applyFrames(version);
            graph.linkReferences();
        }
        // Must run after every successor edge is added, since predecessors are derived only from
        // successors.
        graph.indexNodes();

        // Cull labels at end of method
        Set<LabelInsn> tail = new HashSet<LabelInsn>();
        // Stops at the first non-label from the end. Because i > 0, instruction 0 is never
        // collected.
        for (int i = insns.length - 1; i > 0; i--) {
            if (insns[i] instanceof LabelInsn) {
                tail.add((LabelInsn)insns[i]);
            } else {
                break;
            }
        }
        for (Iterator<TryCatchBlock> i = method.tryCatchBlocks.iterator(); i.hasNext(); ) {
            // A handler that begins at a trailing label has no instructions after it to run, so
            // its entry is dropped.
            if (tail.contains(i.next().handler)) {
                i.remove();
            }
        }

        return graph;
    }

    /**
     * Every element is a FlowNode: FlowAnalyzer creates all frames as FlowNodes, and unreached
     * labels get one. Any other Frame would throw ArrayStoreException here.
     */
    @SuppressWarnings("unchecked")
    private static FlowNode[] toNodeArray(List<Frame<?>> l) {
        return ( (List<FlowNode>) (List) l).toArray(new FlowNode[0]);
    }

    // Add successor and dominator edges between the nodes at the three
    // labels of each try-catch entry.
    private void linkEdges() {
        for (TryCatchBlock lv : ( (CodeBlock) method).tryCatchBlocks) {
            int start = method.instructions.indexOf(lv.start);
            int end = method.instructions.indexOf(lv.end);
            int label = method.instructions.indexOf(lv.handler);
            FlowNode startNode = nodes[start];
            FlowNode endNode = nodes[end];
            FlowNode jumpNode = nodes[label];
            startNode.successors.add(endNode);
            startNode.successors.add(jumpNode);
            endNode.successors.add(jumpNode);
            startNode.dominators.add(endNode);
            startNode.dominators.add(jumpNode);
        }
    }

    // Link each frame instruction's node to the labels named in its locals
    // and stack.
    private void linkReferences() {
        for (int i = 0; i < insns.length; i++) {
            Instruction insn = insns[i];
            FlowNode node = nodes[i];
            if (insn instanceof FrameInsn) {
                FrameInsn line = (FrameInsn) insn;
                linkLabels(node, line.local);
                linkLabels(node, line.stack);
            }
        }
    }

    private void linkLabels(FlowNode node, List<Object> frame) {
        for (Object o : frame) {
            if (o instanceof LabelInsn) {
                LabelInsn target = (LabelInsn) o;
                int index = method.instructions.indexOf(target);
                node.successors.add(nodes[index]);
            }
        }
    }

    // Build index field (node position relative to others) and store predecessors.
    // Earlier, we established successors; predecessors come by reverse assignment.
    private void indexNodes() {
        for (int i = 0; i < nodes.length; i++) {
            FlowNode node = nodes[i];
            node.index = i;
            for (FlowNode succ : node.successors) {
                succ.predecessors.add(node);
            }
        }
    }

    // Replay frame state over the instructions and apply it at every split point.
    private void applyFrames(int version) {
        FrameTrackingAdapter frame = new FrameTrackingAdapter(Opcodes.ASM9, name, ( (CodeBlock) method).access, method.name, method.desc, null);
        FrameInsn line = null;
        for (int i = 0; i < insns.length; i++) {
            Instruction insn = insns[i];
            if (insn.getType() == 14) {
                line = (FrameInsn) insn;
            } else if (MethodSplitter.isSplitPoint(insn)) {
                // verify is true only when a line instruction came after the previous split point.
                nodes[i].applyFrame(frame, version, line != null);
                // Frame info only applies to the immediately following split point.
                line = null;
            }
            // State advances after the split point check, so a node receives the state from before
            // its own instruction.
            insns[i].accept(frame);
        }
    }
}
