/*
 * Through transform, puts ChangeRecordingClassVisitor in front of a ProxyClassVisitor feeding
 * next, both sharing classInfo.
 */
package com.talnolio.javarebel;

final class ProxyVisitorFactory implements ClassVisitorWrapper {
    final ClassDescriptorBuilder classInfo;

    ProxyVisitorFactory(ClassDescriptorBuilder classInfo) {
        this.classInfo = classInfo;
    }

    public ClassVisitor transform(ClassVisitor next) {
        return new ChangeRecordingClassVisitor(classInfo, new ProxyClassVisitor(next, classInfo));
    }
}
