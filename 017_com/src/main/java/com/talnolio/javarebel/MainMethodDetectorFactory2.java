/*
 * Wraps next in a MainMethodDetector, passing false as its flag.
 */
package com.talnolio.javarebel;

final class MainMethodDetectorFactory2 implements ClassVisitorBuilder {
    public ClassVisitor build(ClassVisitor next) {
        return new MainMethodDetector(next, false);
    }
}
