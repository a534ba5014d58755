package com.talnolio.javarebel;

/**
 * Creates a new SecurityCheckVisitor on every call. The factory itself keeps no state.
 */
final class SecurityCheckVisitorFactory implements ClassVisitorWrapper {
    public ClassVisitor transform(ClassVisitor next) {
        return new SecurityCheckVisitor(next);
    }
}
