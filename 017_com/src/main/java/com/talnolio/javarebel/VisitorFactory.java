/*
 * Static entry points that return ClassVisitorBuilder instances. Each one only captures its
 * arguments; the adapter chain is assembled when build is called on the returned builder.
 */
package com.talnolio.javarebel;

public class VisitorFactory {

    public static ClassVisitorBuilder createBasicVisitor(final String className, final ClassReloadHandler mode, final NameMapper binding) {
        return new BasicVisitorFactory(className, mode, binding);
    }

    /**
     * supportNativeMethods becomes the builder's flag, and the arguments are reordered to match
     * the CachingVisitorFactory constructor.
     */
    public static ClassVisitorBuilder createCachingVisitor(String className, ResourceContext2 cachingContext, NameMapper binding,
            ClassFileEntry generator, boolean supportNativeMethods) {
        return new CachingVisitorFactory(cachingContext, className, supportNativeMethods, binding, generator);
    }

    public static ClassVisitorBuilder createRecordingVisitor(final String className,
                                                             final ResourceContext2 cachingContext,
                                                             final NameMapper binding,
                                                             final ClassFileEntry generator,
                                                             final ClassDescriptorBuilder recorder) {
        return new RecordingVisitorFactory(className, cachingContext, binding, generator, recorder);
    }

    /**
     * The recorder moves to the first position to match the DelegatingVisitorFactory constructor.
     */
    public static ClassVisitorBuilder createDelegatingVisitor(final LoaderContext path, final NameMapper nameBinding, final ClassDescriptorBuilder recorder) {
        return new DelegatingVisitorFactory(recorder, path, nameBinding);
    }

}
