/*
 * A partial Instrumentation implementation that keeps class file transformers in two arrays, one
 * for ordinary loads and one for retransformation, and runs each as a chain through transform.
 * Redefinition, retransformation, loaded-class listing and native method prefixing go to native
 * methods, while several other Instrumentation operations throw UnsupportedOperationException.
 * loadClassAndCallPremain sets the native image system property and the bootstrap path first, then
 * hands the premain class name and this instance to gge.a, so both values are in place when that
 * call runs.
 */
package com.talnolio.reload.jvmti;

import com.talnolio.javarebel.gge;
import com.talnolio.jrebelbase.a;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

abstract class MinimalInstrumentationBase implements Instrumentation {

    /**
     * Each array reference is replaced with a longer copy on every add and is never modified in
     * place.
     */
    protected ClassFileTransformer[] transformers = new ClassFileTransformer[0];
    protected ClassFileTransformer[] retransformers = new ClassFileTransformer[0];

    public void loadClassAndCallPremain(String agentArgs, String premainClass, String nativeImagePath,
            String bootstrapPath) throws Throwable {
        System.setProperty("rebel.native.image", nativeImagePath);
        a.setBootstrapPath(bootstrapPath);
        gge.a(premainClass, this);
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classFileBuffer, boolean retransform) {
        byte[] newBuffer;
        // false runs the ordinary chain and true runs the retransform-capable chain.
        if (retransform == false) {
            newBuffer = applyTransformation(transformers, loader, name, classBeingRedefined, protectionDomain, classFileBuffer);
        }
        else {
            newBuffer = applyTransformation(retransformers, loader, name, classBeingRedefined, protectionDomain, classFileBuffer);
        }
        // This is a reference comparison. When no transformer returned a replacement, the original
        // array comes back and null signals no change. Any replacement is returned, even one with
        // identical bytes.
        if (newBuffer != classFileBuffer)
            return newBuffer;
        return null;
    }

    private static byte[] applyTransformation(ClassFileTransformer[] transformers, ClassLoader loader, String name,
            Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classFileBuffer) {
        // Each transformer receives the previous one's output. A null result or any Throwable
        // leaves the buffer unchanged, and the loop continues. Example: with three transformers
        // where the second throws, the third receives the first's output.
        for (ClassFileTransformer transformer : transformers) {
            try {
                byte[] newBuffer = transformer.transform(loader, name, classBeingRedefined, protectionDomain, classFileBuffer);
                if (newBuffer != null)
                    classFileBuffer = newBuffer;
            }
            catch (Throwable e) {
                // silently ignore exception
            }
        }
        return classFileBuffer;
    }

    public void addTransformer(ClassFileTransformer transformer) {
        addTransformer(transformer, false);
    }

    /**
     * Synchronized so that two concurrent adds cannot both copy the same old array and lose a
     * registration.
     */
    public synchronized void addTransformer(ClassFileTransformer transformer, boolean canRetransform) {
        if (canRetransform)
            retransformers = addTransformer(transformer, retransformers);
        else
            transformers = addTransformer(transformer, transformers);
    }

    private static ClassFileTransformer[] addTransformer(ClassFileTransformer transformer,
            ClassFileTransformer[] transformers) {
        // The new transformer goes in the last slot, so registration order is execution order.
        // Duplicates are kept and run twice.
        ClassFileTransformer[] newTransformers = new ClassFileTransformer[transformers.length + 1];
        System.arraycopy(transformers, 0, newTransformers, 0, transformers.length);
        newTransformers[transformers.length] = transformer;
        return newTransformers;
    }

    public boolean isRedefineClassesSupported() {
        return true;
    }

    public boolean isNativeMethodPrefixSupported() {
        return true;
    }

    public boolean isRetransformClassesSupported() {
        return true;
    }

    public Class<?>[] getAllLoadedClasses() {
        return getAllLoadedClassesImpl();
    }

    private native Class<?>[] getAllLoadedClassesImpl();

    /**
     * The transformer argument is ignored, and the prefix is passed to the native call on its own.
     */
    public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {
        setNativeMethodPrefixImpl(prefix);
    }

    private native void setNativeMethodPrefixImpl(String prefix);

    public void appendToBootstrapClassLoaderSearch(JarFile jarfile) {
        throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
    }

    public void appendToSystemClassLoaderSearch(JarFile jarfile) {
        throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
    }

    public Class<?>[] getInitiatedClasses(ClassLoader loader) {
        throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
    }

    public long getObjectSize(Object objectToSize) {
        throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
    }

    public boolean isModifiableClass(Class<?> theClass) {
        throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
    }

    public boolean removeTransformer(ClassFileTransformer transformer) {
        throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
    }

    public void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
        retransformClassesImpl(classes);
    }

    private native void retransformClassesImpl(Class<?>... classes) throws UnmodifiableClassException;

    public void redefineClasses(ClassDefinition... definitions) throws ClassNotFoundException, UnmodifiableClassException {
        redefineClassesImpl(definitions);
    }

    private native void redefineClassesImpl(ClassDefinition... definitions) throws ClassNotFoundException,
            UnmodifiableClassException;
}
