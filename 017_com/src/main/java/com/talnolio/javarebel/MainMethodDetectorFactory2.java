package com.talnolio.javarebel;

/**
 * Same wrapping as MainMethodDetectorFactory: a new MainMethodDetector on every call.
 */
final class MainMethodDetectorFactory2 implements ClassVisitorWrapper {
    public ClassVisitor transform(ClassVisitor next) {
        return new MainMethodDetector(next);
    }
}
