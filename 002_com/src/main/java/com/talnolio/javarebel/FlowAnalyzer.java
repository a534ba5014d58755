package com.talnolio.javarebel;

/**
 * Analyzer that creates flow nodes as frames and records extra edges
 * between them.
 */
class FlowAnalyzer extends Analyzer<FlowValue> {
    private final CodeBlock codeBlock;

    public FlowAnalyzer(ValueInterpreter<FlowValue> interpreter, CodeBlock codeBlock) {
        super(interpreter);
        this.codeBlock = codeBlock;
    }

    // In a constructor, mark the receiver as uninitialized.
    @Override
    protected void onMethodStart(String owner, CodeBlock method) throws AnalysisException {
        // In a constructor, local 0 holds the receiver, which stays uninitialized until a
        // constructor is called on it. FlowNode.execute then swaps in an initialized value.
        if ("<init>".equals(method.name)) {
            getFrames()[0].getLocal(0).initialized = false;
        }
    }

    @Override
    protected Frame<FlowValue> newFrame(int i, int j) {
        // Every frame is a FlowNode; MethodGraph and newControlFlowEdge cast frames to it.
        return new FlowNode(i,j);
    }

    @Override
    protected Frame<FlowValue> newFrame(Frame<? extends FlowValue> src) {
        return new FlowNode(src);
    }

    @Override
    protected void newControlFlowEdge(int src, int dst) {
        Instruction insn = codeBlock.instructions.get(src);
        // Only edges leaving load, store and ret instructions are kept, and only when they reach a
        // label.
        if (!(insn instanceof VarInsn)) {
            return;
        }
        if (!(codeBlock.instructions.get(dst) instanceof LabelInsn)) {
            return;
        }

        // Record the edge from such an instruction to its target label as a successor.
        FlowNode s = (FlowNode) getFrames()[src];
        FlowNode d = (FlowNode) getFrames()[dst];
        s.successors.add(d);
    }
}
