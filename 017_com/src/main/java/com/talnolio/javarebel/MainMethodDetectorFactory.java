/*
 * Wraps next in a MainMethodDetector, passing false as its flag.
 */
package com.talnolio.javarebel;

final class MainMethodDetectorFactory implements ClassVisitorBuilder {
    public ClassVisitor build(ClassVisitor next) {
        return new MainMethodDetector(next, false);
    }
}
