/*
 * Rewrites a class visit into an interface declaration. The header becomes a public abstract
 * interface named with a "$$I" suffix, extending Object with no interfaces, and right after it
 * every method the registry reports for the owner is declared abstract. Fields, annotations,
 * attributes, inner and outer class data and source info are dropped. Of the visited methods, only
 * constructors add a declaration, as __init__; all others come from the registry.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * Generates an interface named after the visited class plus "$$I" that
 * declares an abstract method for each method of the owner class. Instance
 * methods take the owner as an extra first argument and constructors become
 * __init__ methods.
 */
public final class ProxyClassWriter extends ClassAdapterBase implements Opcodes {
    private final String owner;
    private final RebelRuntime classRegistry;

    public ProxyClassWriter(ClassEmitter output, String owner, RebelRuntime classRegistry) {
        super(output);
        this.owner = owner;
        this.classRegistry = classRegistry;
    }

    public final void visitClassHeader(int version, int access, String name, String signature, String parent, String[] interfaces) {
        super.visitClassHeader(version, ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT, name + "$$I", signature, "java/lang/Object", null);
        // Keys of the map returned by getMethods are the MethodInfo entries, so declarations
        // appear in that map's iteration order.
        for (Iterator i = classRegistry.getClassInfo(owner).getMethods(classRegistry).keySet().iterator(); i.hasNext();) {
            MethodInfo methodInfo = (MethodInfo) i.next();

            addMethod(methodInfo);
        }
    }

    public final Annotations visitAnnotation(String desc, boolean visible) {
        return null;
    }

    public final void visitAttribute(Attributes attr) {
    }

    public final ChainableLoader visitField(int access, String fieldClass, String fieldName, String desc, Object value) {
        return null;
    }

    public final void visitInnerClass(String className, String outerName, String innerName, int access) {
    }

    public final void visitOuterClass(String className, String methodName, String methodDesc) {
    }

    public final CodeEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if (name.equals("<init>")) {
            // Constructors are declared as abstract __init__ methods.
            addMethod(new MethodInfo(access, "__init__", desc, exceptions));
        }
        // Returning null gives no visitor for the method body, so no code is emitted.
        return null;
    }

    private void addMethod(MethodInfo methodInfo) {
        String desc = methodInfo.getDescriptor();
        // For non-static methods the owner becomes an extra first parameter: with owner a/B, a
        // descriptor (I)V becomes (La/B;I)V, while static descriptors stay as they are.
        if ((methodInfo.getAccess() & ACC_STATIC) == 0) {
            final TypeUtil[] args = TypeUtil.getArgumentTypes(methodInfo.getDescriptor());
            final TypeUtil[] instanceForm = new TypeUtil[args.length + 1];
            System.arraycopy(args, 0, instanceForm, 1, args.length);
            instanceForm[0] = TypeUtil.getObjectType(owner);
            desc = TypeUtil.getMethodDescriptor(TypeUtil.getReturnType(methodInfo.getDescriptor()), instanceForm);
        }
        super.visitMethod(ACC_PUBLIC | ACC_ABSTRACT, methodInfo.getName(), desc, null, methodInfo.getExceptions());
    }

    public final void visitSource(String source, String debug) {
    }
}
