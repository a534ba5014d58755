/*
 * Rewrites boot-loader classes, passes only the changed ones to a ClassOutput, and returns the
 * original bytes to its caller. doTransform runs plugin processing, then, unless the class is
 * excluded, picks one visitor by class name. Certain JDK reflection, serialization, annotation and
 * loader classes get dedicated rewriters, and all others get PlainClassDefinition.
 * AbstractClassRewriter visitors are wrapped in ClassCastRewriter, and the bytes are dumped before
 * and after rewriting.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public class ClassTransformer2 {

    private final ClassOutput output;

    public ClassTransformer2(ClassOutput output) {
        this.output = output;
    }

    /**
     * Any loader other than the boot loader gets its input back untouched. A RebelRuntimeException
     * leaves the bytes unchanged.
     */
    public byte[] transform(ClassLoader loader, String name, byte[] originalCode) {
        boolean bootClass = loader == null;
        if (!bootClass) {
            return originalCode;
        }

        byte[] byteCode = originalCode;
        try {
            byteCode = doTransform(loader, name, originalCode);
        } catch (RebelRuntimeException e) {
        }
        try {
            // A change is judged by length alone; the entry name is the internal name plus .class,
            // e.g. java/lang/Class.class.
            if (byteCode.length != originalCode.length) {
                output.write(name + ".class", byteCode);
            }
        } catch (IOException e) {
            // Becomes unchecked, and transformClass reports it.
            throw new RuntimeException(e);
        }
        return originalCode;
    }

    private byte[] doTransform(ClassLoader loader, String classname, byte[] originalCode) {
        if (classname == null) {
            return originalCode;
        }
        byte[] temp = originalCode;
        // Plugins run before the exclusion check, so excluded classes still receive plugin
        // changes.
        temp = PluginTransformer.process(loader, classname, temp);
        if (ReloadClassFilter.isExcludedClass(classname)) {
            return temp;
        }
        ClassDumper.getInstance().dumpClass(classname, temp, false, loader);
        ClassInputReader reader = new ClassInputReader(temp);
        ByteClassWriter cw = TypeResolver.createWriter(loader, reader);
        ClassEmitter v = cw;
        // Only the visitors built on v see this checking wrapper; the branches that pass cw write
        // to the plain writer.
        if (FeatureFlags.isCheckBytecode()) {
            v = new CheckingClassEmitter(v, false);
        }
        ClassAdapter cv = null;
        if (classname.equals("java/io/ObjectStreamClass$FieldReflector")) {
            cv = new FieldReflectorClassVisitor(v, classname, loader);
        } else if (classname.equals("java/io/ObjectInputStream")) {
            cv = new ResolveClassClassVisitor(v, classname, loader);
        } else if (classname.equals("java/lang/Object")) {
            cv = new ToStringExcludedClass(classname, cw,loader);
        } else if (classname.equals("java/lang/Class")) {
            cv = new ReflectionClass(classname, cw, loader);
        } else if (classname.equals("java/lang/ClassLoader")) {
            cv = new ConstructorClass(classname, cw, loader);
        } else if (classname.equals("java/lang/reflect/Method") && AgentBootstrap.reflectionEnabled) {
            cv = new MethodClass(classname, cw, loader);
        } else if (classname.equals("java/lang/reflect/Constructor") && AgentBootstrap.reflectionEnabled) {
            cv = new NewInstanceClass(classname, cw, loader);
        } else if (classname.equals("java/lang/reflect/Field") && AgentBootstrap.reflectionEnabled) {
            cv = new FieldAccessorClass(classname, cw, loader);
        } else if (classname.equals("java/lang/reflect/AccessibleObject") && AgentBootstrap.reflectionEnabled && FeatureSettings.isUnusedFlag()) {
            cv = new SetAccessibleClass(classname, cw, loader);
        } else if (classname.equals("sun/reflect/annotation/AnnotationType")) {
            cv = new AnnotationTypeAdapter(classname, v, loader);
        } else if (classname.equals(RuntimeNames.MODULE_CLASS_NAME)) {
            cv = new ReloadModuleClass(classname, cw, loader);
        } else {
            cv = new PlainClassDefinition(classname, cw, loader);
        }
        byte[] result = temp;
        try {
            if (cv instanceof AbstractClassRewriter) {
                // The wrapper receives the rewriter both as its delegate visitor and as a typed
                // argument.
                cv = new ClassCastRewriter(cv, classname, loader, (AbstractClassRewriter)cv);
            }
            reader.accept(cv);
            result = cw.toByteArray();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            ErrorReporter.error("Transformation error %s in %s\n", t.toString(), classname);
        }
        ClassDumper.getInstance().dumpClass(classname, result, true, loader);
        return result;
    }
}
