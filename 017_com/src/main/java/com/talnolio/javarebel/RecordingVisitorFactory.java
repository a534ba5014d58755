/*
 * Builds the recording chain for a class; each call to build creates new adapters around the
 * captured arguments.
 */
package com.talnolio.javarebel;

final class RecordingVisitorFactory implements ClassVisitorBuilder {

    final String className;
    final ResourceContext2 cachingContext;
    final NameMapper binding;
    final ClassFileEntry generator;
    final ClassDescriptorBuilder recorder;

    RecordingVisitorFactory(final String className,
                            final ResourceContext2 cachingContext,
                            final NameMapper binding,
                            final ClassFileEntry generator,
                            final ClassDescriptorBuilder recorder) {
        this.className = className;
        this.cachingContext = cachingContext;
        this.binding = binding;
        this.generator = generator;
        this.recorder = recorder;
    }

    /**
     * Event order: AnonymousClassRewriter when enabled, ChangeRecordingClassVisitor,
     * MethodFilterClassAdapter, AccessFlagAdapter, EnumFieldCopier, ReflectionAwareAdapter,
     * StaticInitInjectAdapter, DispatchClassAdapter, then d. Here StaticInitInjectAdapter is added
     * unconditionally.
     */
    public ClassVisitor build(ClassVisitor d) {
        ClassAdapter lastAdapter = new DispatchClassAdapter(d, className, cachingContext);
        StaticInitInjectAdapter ma1 = new StaticInitInjectAdapter(lastAdapter, className);
        ReflectionAwareAdapter ma2 = new ReflectionAwareAdapter(ma1, binding, className);
        EnumFieldCopier ma3 = new EnumFieldCopier(ma2, generator);
        AccessFlagAdapter ma4 = new AccessFlagAdapter(ma3);
        MethodFilterClassAdapter ma5 = new MethodFilterClassAdapter(ma4);
        // The recorder sees events before any rewriting downstream, and it shares its builder with
        // the anonymous-class rewriter.
        ChangeRecordingClassVisitor ma6 = new ChangeRecordingClassVisitor(recorder, ma5);
        lastAdapter = ma6;
        if (!FeatureFlags.isOldAnonymousInnerClasses()) {
            lastAdapter = new AnonymousClassRewriter(lastAdapter, recorder, cachingContext);
        }
        return lastAdapter;
    }
}
