package com.talnolio.javarebel;

/**
 * Returns a new MainMethodDetector on every call, so no detector state is shared between classes.
 */
final class MainMethodDetectorFactory implements ClassVisitorWrapper {
    public ClassVisitor transform(ClassVisitor next) {
        return new MainMethodDetector(next);
    }
}
