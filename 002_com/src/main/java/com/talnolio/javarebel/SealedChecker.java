package com.talnolio.javarebel;

class SealedChecker extends DelegatingClassVisitor {

    final boolean[] sealedFlag;

    SealedChecker(ClassVisitor cv, boolean[] sealedFlag) {
        super(cv);

        this.sealedFlag = sealedFlag;
    }

    /**
     * Any permitted subclass marks the class sealed and sets the flag; nothing here resets it.
     */
    @Override
    public void visitPermittedSubclass(String permittedSubclass) {
        sealedFlag[0] = true;
    }

}
