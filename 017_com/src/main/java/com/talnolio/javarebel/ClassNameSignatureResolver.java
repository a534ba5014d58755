/*
 * Name remapper used by ReflectionAwareAdapter: it keeps names under the recorded class unchanged,
 * sends the rest to the NameMapper, and tolerates malformed generic signatures.
 */
package com.talnolio.javarebel;

class ClassNameSignatureResolver extends NameRemapper {

    private final NameMapper mapper;
    private final ClassDescriptorBuilder recorder;
    private final String className;

    public ClassNameSignatureResolver(NameMapper binding, ClassDescriptorBuilder recorder, String className) {
        this.mapper = binding;
        this.className = className;
        this.recorder = recorder;
    }

    public String map(String name) {
        if (recorder != null) {
            if (recorder.className != null) {
                // This is a prefix test: with className com/x/Foo, com/x/Foo$1 is returned
                // unchanged, and so is com/x/FooBar. With no recorder or no recorded name, every
                // name goes to the mapper.
                if (name.startsWith(recorder.className)) {
                    return name;
                }
            }
        }
        return mapper.map(name);
    }

    public String mapSignature(String signature, boolean s) {
        try {
            // A signature that fails to parse is logged and returned as given, so the class still
            // loads with its original signature.
            return super.mapSignature(signature, s);
        } catch (RuntimeException e) {
            RebelLogger.getInstance("Core").info("Class '{}' contains invalid generic signature '{}' typeSignature={} skipping it",
                    new Object[] {recorder != null ? recorder.className : className, signature, Boolean.valueOf(s), e});
            return signature;
        }
    }

}
