package com.talnolio.javarebel;

/**
 * Records the whole method into a CodeBlock and replays it to nextVisitor at visitEnd.
 */
final class ReloadingMethodWrapper extends DelegatingMethodVisitor
{
    private final String name;
    private final String desc;
    private final int access;
    private final CodeBlock adapter;
    private final MethodVisitor nextVisitor;
    private final String owner;
    private int tempIndex = 0;

    public ReloadingMethodWrapper(MethodVisitor nextVisitor, int access, String name, String desc, String signature, String[] exceptions, String owner) {
        super(new CodeBlock(access, name, desc, signature, exceptions));
        // mv is the field set by the super constructor, which holds the CodeBlock created
        // above.
        this.adapter = (CodeBlock) mv;
        this.nextVisitor = nextVisitor;
        this.name = name;
        this.access = access;
        this.desc = desc;
        this.owner = owner;
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        // When the extracted constant is 0, the reload check is emitted into a separate buffer and
        // put in front of the recorded code. maxStack is raised to the stack depth it returns.
        if (ConstantIntExtractor.extractIntConstant(adapter) == 0) {
            CodeBlock tempVisitor = new CodeBlock();
            tempIndex = ReloadMethodAdapter3.emitReloadCheck(tempVisitor, owner, access, name, desc, 0);
            adapter.instructions.insert(tempVisitor.instructions);
            adapter.maxStack = Math.max(adapter.maxStack, tempIndex);
        }

        // The replay must come after the insert so that the check is included in the output.
        adapter.accept(nextVisitor);
    }
}
