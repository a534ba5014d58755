package com.talnolio.javarebel;

class SealedChecker extends DelegatingClassVisitor {

    final boolean[] sealedFlag;

    SealedChecker(ClassVisitor cv, boolean[] sealedFlag) {
        super(cv);

        this.sealedFlag = sealedFlag;
    }

    /**
     * Any sealed marker sets the flag; nothing here resets it.
     */
    @Override
    public void markSealed(String binaryName) {
        sealedFlag[0] = true;
    }

}
