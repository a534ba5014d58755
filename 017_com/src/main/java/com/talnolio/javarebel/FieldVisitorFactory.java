/*
 * Builds a chain in which ChangeRecordingClassVisitor wraps a FieldClassAdapter that feeds next,
 * and both share classInfo.
 */
package com.talnolio.javarebel;

final class FieldVisitorFactory implements ClassVisitorBuilder {
    final ClassDescriptorBuilder classInfo;

    FieldVisitorFactory(ClassDescriptorBuilder classInfo) {
        this.classInfo = classInfo;
    }

    public ClassVisitor build(ClassVisitor next) {
        return new ChangeRecordingClassVisitor(classInfo, new FieldClassAdapter(next, classInfo));
    }
}
