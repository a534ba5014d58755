/*
 * Builds the visitor chain loadManaged uses when defining a class: origin is wrapped in order by
 * OwnerVisitor, ReloaderVisitor, ClassInfoVisitor, ByteCodeVisitor and MethodChainVisitor, with a
 * RecordingVisitor holding the recorder outermost.
 */
package com.talnolio.javarebel;

class RedefineChainBuilder implements ClassVisitorBuilder {

    private final ClassMetadata recorder;

    private final ManagedClass owner;

    RedefineChainBuilder(ManagedClass owner, ClassMetadata recorder) {
        this.owner = owner;
        this.recorder = recorder;
    }

    public ClassVisitor build(ClassVisitor origin) {
        ClassVisitor init = new OwnerVisitor(origin, this.owner.getClassInfo().descriptor().dottedName, new ReloadContext(this.owner, null));
        init = new ReloaderVisitor(init, this.owner.getReloader());
        init = new ClassInfoVisitor(init, this.owner.getClassInfo());
        init = new ByteCodeVisitor(init);
        init = new MethodChainVisitor(init);
        return new RecordingVisitor(this.recorder, init);
    }
}
