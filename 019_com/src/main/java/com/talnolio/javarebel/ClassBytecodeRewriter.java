/*
 * Rewrites a class's bytes by streaming them from a VersionAwareClassReader through the visitor
 * chain that the TransformerFactory wraps around an ObjectSuperClassWriter, then returns that
 * writer's output; any failure goes to RebelJarUtil.logAndRethrow.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ClassBytecodeRewriter implements ClassBytecodeProcessor {

    private TransformerFactory visitorWrapper;

    public ClassBytecodeRewriter(TransformerFactory visitorWrapper) {
        this.visitorWrapper = visitorWrapper;
    }

    @Override
    public byte[] process(ClassLoader classLoader, String className, byte[] bytes) {
        try {
            VersionAwareClassReader reader = new VersionAwareClassReader(bytes);
            ClassWriter visitor = new ObjectSuperClassWriter(reader);
            reader.accept(visitorWrapper.wrap(visitor));
            return visitor.toByteArray();
        } catch (Throwable e) {
            throw RebelJarUtil.logAndRethrow(e);
        }
    }
}
