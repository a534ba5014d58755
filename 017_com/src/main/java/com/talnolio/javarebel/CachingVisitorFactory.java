/*
 * Builds the adapter chain for a cached class; constructor parameters only capture state, and
 * build assembles a fresh chain on each call.
 */
package com.talnolio.javarebel;

final class CachingVisitorFactory implements ClassVisitorBuilder {

    final ResourceContext2 cachingContext;
    final String className;
    /**
     * Receives the supportNativeMethods argument of VisitorFactory.createCachingVisitor and is
     * handed to RedefinedProxyClass.
     */
    final boolean flag;
    final NameMapper binding;
    final ClassFileEntry generator;

    CachingVisitorFactory(final ResourceContext2 cachingContext,
                          final String className,
                          final boolean flag,
                          final NameMapper binding,
                          final ClassFileEntry generator) {
        this.cachingContext = cachingContext;
        this.className = className;
        this.flag = flag;
        this.binding = binding;
        this.generator = generator;
    }

    /**
     * Event order: SerialVersionUidAdapter, MethodFilterClassAdapter, AccessFlagAdapter,
     * EnumFieldCopier, optionally StaticInitInjectAdapter, ReflectionAwareAdapter,
     * RedefinedProxyClass, optionally CachedMethodClassAdapter, ArgumentSlotMethodAdapter, then d.
     */
    public ClassVisitor build(ClassVisitor d) {
        ClassAdapter lastAdapter = new ArgumentSlotMethodAdapter(d);
        // Without retransformation support, only the methods listed in the cached class descriptor
        // reach the later adapters.
        if (!ClassRedefiner.canRetransform()) {
            lastAdapter = new CachedMethodClassAdapter(lastAdapter, cachingContext);
        }
        RedefinedProxyClass ma3 = new RedefinedProxyClass(lastAdapter, className, cachingContext, flag);
        ClassAdapter ma1 = new ReflectionAwareAdapter(ma3, binding, className);
        // Constant field values move into <clinit> only when the class cannot be redefined.
        if (!ClassRedefiner.canRedefine()) {
            ma1 = new StaticInitInjectAdapter(ma1, className);
        }
        EnumFieldCopier ma2 = new EnumFieldCopier(ma1, generator);
        AccessFlagAdapter ma4 = new AccessFlagAdapter(ma2);
        MethodFilterClassAdapter ma5 = new MethodFilterClassAdapter(ma4);
        SerialVersionUidAdapter ma6 = new SerialVersionUidAdapter(ma5);
        lastAdapter = ma6;
        return lastAdapter;
    }
}
