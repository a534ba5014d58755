/*
 * Builds the visitor chain updateClassInfo passes to collectMetadata: origin is wrapped first in a
 * RecordingVisitor holding the recorder, then in a ReloaderVisitor for the owner's reloader.
 */
package com.talnolio.javarebel;

class InfoChainBuilder implements ClassVisitorBuilder {

    private final ClassMetadata recorder;

    private final ManagedClass owner;

    InfoChainBuilder(ManagedClass owner, ClassMetadata recorder) {
        this.owner = owner;
        this.recorder = recorder;
    }

    public ClassVisitor build(ClassVisitor origin) {
        ClassVisitor init = origin;
        init = new RecordingVisitor(this.recorder, init);
        init = new ReloaderVisitor(init, this.owner.getReloader());
        return init;
    }
}
