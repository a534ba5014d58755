/*
 * Builds a short chain for a delegated class: ReflectionAwareAdapter first, then
 * AnonymousClassRewriter when old anonymous handling is off, then ChangeRecordingClassVisitor,
 * then d.
 */
package com.talnolio.javarebel;

final class DelegatingVisitorFactory implements ClassVisitorBuilder {

    final ClassDescriptorBuilder recorder;
    final LoaderContext path;
    final NameMapper binding;

    DelegatingVisitorFactory(final ClassDescriptorBuilder recorder, final LoaderContext path, final NameMapper nameBinding) {
        this.recorder = recorder;
        this.path = path;
        this.binding = nameBinding;
    }

    public ClassVisitor build(ClassVisitor d) {
        ChangeRecordingClassVisitor ma1 = new ChangeRecordingClassVisitor(recorder, d);
        ClassAdapter lastAdapter = ma1;
        if (!FeatureFlags.isOldAnonymousInnerClasses()) {
            lastAdapter = new AnonymousClassRewriter(lastAdapter, recorder, path);
        }
        // Uses the recorder-based constructor, so names that start with the recorded class name
        // are not remapped.
        ClassAdapter ma2 = new ReflectionAwareAdapter(lastAdapter, binding, recorder);
        return ma2;
    }
}
