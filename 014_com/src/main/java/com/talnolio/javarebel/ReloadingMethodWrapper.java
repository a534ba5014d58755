package com.talnolio.javarebel;

/**
 * Records the whole method into a ClassVisitor2 and replays it to nextVisitor at visitEnd.
 */
final class ReloadingMethodWrapper extends DelegatingMethodVisitor
{
    private final String name;
    private final String desc;
    private final int access;
    private final ClassVisitor2 adapter;
    private final MethodVisitor nextVisitor;
    private final String owner;
    private int tempIndex = 0;

    public ReloadingMethodWrapper(MethodVisitor nextVisitor, int access, String name, String desc, String signature, String[] exceptions, String owner) {
        super(new ClassVisitor2(access, name, desc, signature, exceptions));
        // mv is the field set by the super constructor, which holds the ClassVisitor2 created
        // above.
        this.adapter = (ClassVisitor2) mv;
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
        // appended to the recorded code. The index it returns is stored as reloadIndex.
        if (ConstantIntExtractor.extractIntConstant(adapter) == 0) {
            ClassVisitor2 tempVisitor = new ClassVisitor2();
            tempIndex = ReloadMethodAdapter3.emitReloadCheck(tempVisitor, owner, access, name, desc, 0);
            adapter.code.addAll(tempVisitor.code);
            adapter.reloadIndex = tempIndex;
        }

        // The replay must come after the append so that the check is included in the output.
        adapter.replayTo(nextVisitor);
    }
}
