/*
 * Wraps the next visitor in the chain with a ClassMonitorVisitor.
 */
package com.talnolio.javarebel;

final class ClassMonitorVisitorFactory implements ClassVisitorBuilder {
    public ClassVisitor build(ClassVisitor next) {
        return new ClassMonitorVisitor(next);
    }
}
