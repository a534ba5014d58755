/*
 * The flags are read once, at construction; when either is off, the adapter simply forwards to cv.
 */
package com.talnolio.javarebel;

/**
 * Remaps class names and signatures with the given name mapper
 * when both feature flags are enabled.
 *
 */
public class ReflectionAwareAdapter extends ClassAdapter {

    /**
     * This name-based form builds the resolver with no recorder, so every name goes through the
     * mapper and logs use this class name.
     */
    public ReflectionAwareAdapter(ClassVisitor cv, NameMapper binding, String className) {
        super(FeatureFlags.isAllowClassRename() && FeatureFlags.isTriggerReload()
                ? new RemappingClassAdapter(
                        cv,
                        new ClassNameSignatureResolver(binding, null, className)
                )
                : cv
        );
    }

    /**
     * This recorder-based form leaves names under the recorded class unchanged, and logs use the
     * recorder's class name.
     */
    public ReflectionAwareAdapter(ClassVisitor cv, NameMapper binding, ClassDescriptorBuilder recorder) {
        super(FeatureFlags.isAllowClassRename() && FeatureFlags.isTriggerReload()
                ? new RemappingClassAdapter(
                        cv,
                        new ClassNameSignatureResolver(binding, recorder, null))
                : cv
        );
    }

}
