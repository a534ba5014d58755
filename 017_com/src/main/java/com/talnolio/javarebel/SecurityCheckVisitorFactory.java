/*
 * Wraps the next visitor in the chain with a SecurityCheckVisitor.
 */
package com.talnolio.javarebel;

final class SecurityCheckVisitorFactory implements ClassVisitorBuilder {
    public ClassVisitor build(ClassVisitor next) {
        return new SecurityCheckVisitor(next);
    }
}
