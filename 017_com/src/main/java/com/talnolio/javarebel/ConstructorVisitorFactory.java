/*
 * Builds a two-layer chain in which ChangeRecordingClassVisitor wraps a ConstructorClassAdapter
 * that feeds next, and both share classInfo.
 */
package com.talnolio.javarebel;

final class ConstructorVisitorFactory implements ClassVisitorBuilder {
    final ClassDescriptorBuilder classInfo;

    ConstructorVisitorFactory(ClassDescriptorBuilder classInfo) {
        this.classInfo = classInfo;
    }

    public ClassVisitor build(ClassVisitor next) {
        return new ChangeRecordingClassVisitor(classInfo, new ConstructorClassAdapter(next, classInfo));
    }
}
