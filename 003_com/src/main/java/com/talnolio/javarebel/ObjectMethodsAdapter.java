/*
 * Adapts a visited class so that its toString, hashCode and equals methods get a new body that
 * hands the receiver, and for equals the argument, to static helpers, while every other method is
 * wrapped in a ReflectionMethodInstrumenter. The replacement bodies are written straight to the
 * downstream visitor and null is returned, which leaves no visitor for the original instructions
 * of those three methods. The helper class is loaded by name once and cached in a static field.
 */
package com.talnolio.javarebel;

/**
 * Replaces toString, hashCode and equals of reflected methods with calls to a helper;
 * other methods get a reflection instrumenter.
 */
public class ObjectMethodsAdapter extends ClassAdapter implements Opcodes {
    static Class objectMethodsHelperClass;
    
    public ObjectMethodsAdapter(ClassVisitor cv) {
        super(cv);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Only exact descriptors are replaced; an overload such as toString with parameters goes
        // to the instrumenter instead.
        if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
            mv.visitCode();

            // Slot 0 is passed where the helper expects a Method, so the call verifies only when
            // the visited class is a Method type.
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(objectMethodsHelperClass == null?(objectMethodsHelperClass = ObjectMethodsAdapter.classForName("com.talnolio.javarebel.jE")):objectMethodsHelperClass), "toString", "(Ljava/lang/reflect/Method;)Ljava/lang/String;");
            mv.visitInsn(176);

            mv.visitMaxs(0, 0);
            mv.visitEnd();
            return null;
        }
        else if (name.equals("hashCode") && desc.equals("()I")) {
            mv.visitCode();

            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(objectMethodsHelperClass == null?(objectMethodsHelperClass = ObjectMethodsAdapter.classForName("com.talnolio.javarebel.jE")):objectMethodsHelperClass), "hashCode", "(Ljava/lang/reflect/Method;)I");
            // Opcode 172 is IRETURN, used for the int hash and also for the boolean equals result,
            // since the JVM returns boolean as int.
            mv.visitInsn(172);

            mv.visitMaxs(0, 0);
            mv.visitEnd();
            return null;
        } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
            mv.visitCode();

            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(objectMethodsHelperClass == null?(objectMethodsHelperClass = ObjectMethodsAdapter.classForName("com.talnolio.javarebel.jE")):objectMethodsHelperClass), "equals","(Ljava/lang/reflect/Method;Ljava/lang/Object;)Z");
            mv.visitInsn(172);

            mv.visitMaxs(0, 0);
            mv.visitEnd();
            return null;
        }
        return new ReflectionMethodInstrumenter(mv, name, desc);
    }
    
    /**
     * Converts ClassNotFoundException into an unchecked NoClassDefFoundError so visitMethod needs
     * no throws clause.
     */
    static Class classForName(final String cls){
		try{
			return Class.forName(cls); 
		}
		catch (final java.lang.ClassNotFoundException _jr_e){ 
			throw new NoClassDefFoundError(_jr_e.getMessage()); 
		}
	}
}
