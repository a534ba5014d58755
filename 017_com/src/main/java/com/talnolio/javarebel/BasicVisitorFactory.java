/*
 * Builds the visitor chain for a class, returning the outermost adapter; each event flows from it
 * inward to the given visitor d.
 */
package com.talnolio.javarebel;

final class BasicVisitorFactory implements ClassVisitorBuilder {

    final String className;
    final ClassReloadHandler mode;
    final NameMapper binding;

    BasicVisitorFactory(final String className, final ClassReloadHandler mode, final NameMapper binding) {
        this.className = className;
        this.mode = mode;
        this.binding = binding;
    }

    /**
     * Event order: AnonymousClassRewriter (unless old anonymous-class handling is on),
     * ReflectionAwareAdapter, ChangeRecordingClassVisitor, SerialVersionUidAdapter,
     * MethodFilterClassAdapter, AccessFlagAdapter, optionally StaticInitInjectAdapter,
     * ProxyClassTransformer, ArgumentSlotMethodAdapter, then d.
     */
    public ClassVisitor build(ClassVisitor d) {
        final String className = this.className;

        // This builder is shared by the recorder, the proxy transformer and the anonymous-class
        // rewriter; the recorder sits upstream, so it writes each event's data before the
        // transformer receives that event.
        ClassDescriptorBuilder builder = new ClassDescriptorBuilder();
        ArgumentSlotMethodAdapter ma1 = new ArgumentSlotMethodAdapter(d);
        ClassAdapter lastAdapter = new ProxyClassTransformer(ma1,
                className, mode, builder, JvmCapabilities.isAlwaysSupported());

        // Constant initializers move into <clinit> only when full capability is available but
        // redefinition is not.
        if (JvmCapabilities.isFullCapabilityAvailable() && !ClassRedefiner.canRedefine()) {
            lastAdapter = new StaticInitInjectAdapter(lastAdapter, className);
        }
        AccessFlagAdapter ma4 = new AccessFlagAdapter(lastAdapter);
        MethodFilterClassAdapter ma5 = new MethodFilterClassAdapter(ma4);
        SerialVersionUidAdapter ma6 = new SerialVersionUidAdapter(ma5);
        ChangeRecordingClassVisitor ma3 = new ChangeRecordingClassVisitor(builder, ma6);
        ClassAdapter ma2 = new ReflectionAwareAdapter(ma3, binding, className);
        if (!FeatureFlags.isOldAnonymousInnerClasses()) {
            ma2 = new AnonymousClassRewriter(ma2, builder, mode);
        }
        return ma2;
    }

}
