/*
 * Rewrites the bodies of reflection lookup methods while their bytecode is visited, so that calls
 * such as getMethod, getDeclaredField or getAnnotations are answered or post-processed by static
 * helper classes loaded by name. visitCode, visitInsn and visitMaxs test the same name and
 * descriptor pairs and act at three points: the start of the body, every ARETURN, and the end of
 * the body just before maxima are written. The getDeclared lookups that throw on a miss are
 * wrapped in a try range that visitCode opens and visitMaxs closes, so both calls must happen in
 * that order on one instance. Helper classes are resolved once and cached in static fields.
 */
package com.talnolio.javarebel;

/**
 * Reflection class for redirecting calls like Class.getMethod() to
 * more dynamically enhanced methods.
 */
public class MethodInterceptor extends MethodAdapter implements Opcodes {
    /**
     * Name and descriptor of the method being rewritten; every visit callback compares against
     * them to choose a branch.
     */
    private String methodName;
    private String descriptor;

    /**
     * Start and handler of the catch range; guardStart is placed in visitCode and guardEnd in
     * visitMaxs, so both labels belong to a single visited method and an instance serves one
     * method only.
     */
    private Label guardStart = new Label();
    private Label guardEnd = new Label();

    /**
     * Descriptors shared by several branches; each is also matched in a variant with a trailing
     * int parameter that is written inline.
     */
    private static String methodDescriptor = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
    private static String methodsDescriptor = "()[Ljava/lang/reflect/Method;";
    private static String fieldsDescriptor = "()[Ljava/lang/reflect/Field;";

    /**
     * Classes resolved lazily through classForName on first use and reused by every later
     * instance; null means not yet loaded.
     */
    static Class noSuchMethodExceptionClass;
	static Class noSuchFieldExceptionClass;
    static Class methodHelperClass;
    static Class fieldHelperClass;
    static Class constructorHelperClass;
    static Class annotationHelperClass;

    public MethodInterceptor(MethodVisitor mv, String name, String desc)
    {
        super(mv);

        this.methodName = name;
        this.descriptor = desc;
    }

    public void visitCode() {
        // super.visitCode runs first so the added code comes before any original instruction of
        // the body.
        super.visitCode();

        if (methodName.equals("getDeclaredMethod") &&
            (descriptor.equals(methodDescriptor) ||
             descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))
        {
            // The handler label equals the range end, so the range covers the whole original body
            // up to guardEnd, and the handler code written in visitMaxs begins exactly there; a
            // NoSuchMethodException thrown anywhere in the body lands on it.
            mv.visitTryCatchBlock(this.guardStart, this.guardEnd, this.guardEnd,
			DescriptorUtil.getInternalName(noSuchMethodExceptionClass == null?(noSuchMethodExceptionClass = MethodInterceptor.classForName("java.lang.NoSuchMethodException")):noSuchMethodExceptionClass));
            mv.visitLabel(this.guardStart);
        }
        else if (methodName.equals("getDeclaredField") &&
                (descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
                 descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")))
        {
            mv.visitTryCatchBlock(this.guardStart, this.guardEnd, this.guardEnd,
			DescriptorUtil.getInternalName(noSuchFieldExceptionClass == null?(noSuchFieldExceptionClass = MethodInterceptor.classForName("java.lang.NoSuchFieldException")):noSuchFieldExceptionClass));
            mv.visitLabel(this.guardStart);
        }
        else if (methodName.equals("getDeclaredConstructor"))
        {
            // getDeclaredConstructor is matched by name alone, so every overload gets the same
            // NoSuchMethodException handler.
            mv.visitTryCatchBlock(this.guardStart, this.guardEnd, this.guardEnd,
			DescriptorUtil.getInternalName(noSuchMethodExceptionClass == null?(noSuchMethodExceptionClass = MethodInterceptor.classForName("java.lang.NoSuchMethodException")):noSuchMethodExceptionClass));
            mv.visitLabel(this.guardStart);
        }
        else if (methodName.equals("getMethod") &&
            (descriptor.equals(methodDescriptor) ||
             descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))

        {
        	// Prefix redirect: both guards are handed the label placed after the helper call,
        	// where the original body resumes; otherwise the receiver and both arguments go to the
        	// helper, and its result is returned at once with ARETURN (176), so the original code
        	// never runs.
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
        	
        	// Opcode 25 is ALOAD: slot 0 holds the receiver Class, slots 1 and 2 the name and
        	// parameter types, in the order of the helper descriptor.
        	mv.visitVarInsn(25, 0);
        	mv.visitVarInsn(25, 1);
        	mv.visitVarInsn(25, 2);
        	// Opcode 184 is INVOKESTATIC; the ternary loads the helper class on first use and
        	// stores it in methodHelperClass.
        	mv.visitMethodInsn(184, DescriptorUtil.getInternalName(methodHelperClass == null?(methodHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jE")):methodHelperClass), "getMethod", "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
        	mv.visitInsn(176);
        	mv.visitLabel(label);
        }
        else if (methodName.equals("getMethods") &&
                (descriptor.equals(methodsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Method;")))
        {
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
        	
        	// Only the receiver is passed, since the no-argument and int variants both keep it in
        	// slot 0.
        	mv.visitVarInsn(25, 0);
        	mv.visitMethodInsn(184, DescriptorUtil.getInternalName(methodHelperClass == null?(methodHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jE")):methodHelperClass), "getMethods", "(Ljava/lang/Class;)[Ljava/lang/reflect/Method;");
        	mv.visitInsn(176);
        	mv.visitLabel(label);
        }
        else if (methodName.equals("getFields") &&
                (descriptor.equals(fieldsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Field;")))
        {
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
        	
        	mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(fieldHelperClass == null?(fieldHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jG")):fieldHelperClass), "getFields", "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
            mv.visitInsn(176);
            mv.visitLabel(label);            
        }
        else if (methodName.equals("getField") &&
                (descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
                 descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")))

        {
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
        	
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(fieldHelperClass == null?(fieldHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jG")):fieldHelperClass), "getField", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");
            mv.visitInsn(176);
            mv.visitLabel(label);
        }
        else if (methodName.equals("getConstructor"))
        {
        	// getConstructor is matched by name alone, so any descriptor is redirected, with slot
        	// 1 passed as the parameter-type array.
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
        	
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(constructorHelperClass == null?(constructorHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.eL")):constructorHelperClass), "getConstructor", "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;");
            mv.visitInsn(176);
            mv.visitLabel(label);            
        }
        else if (methodName.equals("getConstructors"))
        {
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
        	
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(constructorHelperClass == null?(constructorHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.eL")):constructorHelperClass), "getConstructors", "(Ljava/lang/Class;)[Ljava/lang/reflect/Constructor;");
            mv.visitInsn(176);
            mv.visitLabel(label);            
        }
    }

    /**
     * Runs for every zero-operand instruction; the branches act only on ARETURN (176), when the
     * original result is on top of the stack, and the instruction itself is always passed on at
     * the end.
     */
    public void visitInsn(int opcode) {
        if (methodName.equals("getDeclaredMethod") &&
            (descriptor.equals(methodDescriptor) ||
             descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")) &&
            opcode == 176)
        {
        	// The helper takes the original Method as its first argument, followed by the
        	// receiver, name and parameter types pushed here, and its result replaces the original
        	// on the stack; if the guards branch to the label, the original value stays there and
        	// is returned unchanged.
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);        	
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitVarInsn(25, 2);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(methodHelperClass == null?(methodHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jE")):methodHelperClass),
                                     "getDeclaredMethod",
                                     "(Ljava/lang/reflect/Method;Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
            mv.visitLabel(label);            
        }
        else if (methodName.equals("getDeclaredMethods") &&
                (descriptor.equals(methodsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Method;")) &&
                opcode == 176)
        {
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);        	
        	mv.visitVarInsn(25, 0);
        	mv.visitMethodInsn(184, DescriptorUtil.getInternalName(methodHelperClass == null?(methodHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jE")):methodHelperClass), "getDeclaredMethods", "([Ljava/lang/reflect/Method;Ljava/lang/Class;)[Ljava/lang/reflect/Method;");
        	mv.visitLabel(label);            
        }
        else if (methodName.equals("getDeclaredField") && opcode == 176) {
        	// Unlike its neighbours, this branch checks only the name, so every getDeclaredField
        	// descriptor is post-processed with the original Field, receiver and name.
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(fieldHelperClass == null?(fieldHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jG")):fieldHelperClass), "getDeclaredField", "(Ljava/lang/reflect/Field;Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");
            mv.visitJumpInsn(167, label);
            mv.visitLabel(label);
        }
        else if (methodName.equals("getDeclaredFields") &&
                (descriptor.equals(fieldsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Field;")) &&
                opcode == 176)
        {
            Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(fieldHelperClass == null?(fieldHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jG")):fieldHelperClass), "getDeclaredFields", "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
            mv.visitLabel(label);            
        }
        else if (methodName.equals("getDeclaredConstructor") && opcode == 176)
        {
        	// Matched by name alone; slot 1 is passed as the parameter-type array, as the helper
        	// descriptor expects.
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(constructorHelperClass == null?(constructorHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.eL")):constructorHelperClass), "getDeclaredConstructor", "(Ljava/lang/reflect/Constructor;Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;");
            mv.visitLabel(label);
        }
        else if (methodName.equals("getDeclaredConstructors") && opcode == 176)
        {
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);            
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(constructorHelperClass == null?(constructorHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.eL")):constructorHelperClass), "getDeclaredConstructors", "([Ljava/lang/reflect/Constructor;Ljava/lang/Class;)[Ljava/lang/reflect/Constructor;");
            mv.visitLabel(label);
        }
        else if (methodName.equals("getAnnotation") &&
                (descriptor.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;") ||
                 descriptor.equals("(Ljava/lang/Class;I)Ljava/lang/annotation/Annotation;")) &&
                 opcode == 176)
        {
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);  
            // Slot 1, the requested annotation type, is pushed before the receiver, so the helper
            // gets the original result, then the annotation type, then the receiver class.
            mv.visitVarInsn(25, 1);
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(annotationHelperClass == null?(annotationHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.bN")):annotationHelperClass), "getClassAnnotation", "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
            mv.visitLabel(label);            
        }
        else if (methodName.equals("getAnnotations") &&
                (descriptor.equals("()[Ljava/lang/annotation/Annotation;") ||
                 descriptor.equals("(I)[Ljava/lang/annotation/Annotation;")) &&
                 opcode == 176)
        {
        	Label label = new Label();
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(annotationHelperClass == null?(annotationHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.bN")):annotationHelperClass), "getClassAnnotations",
                                     "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
            mv.visitLabel(label);            
        }
        else if (methodName.equals("getDeclaredAnnotations") &&
                 (descriptor.equals("()[Ljava/lang/annotation/Annotation;") ||
                  descriptor.equals("(I)[Ljava/lang/annotation/Annotation;")) &&
                  opcode == 176)
         {
        	Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);         	
             mv.visitVarInsn(25, 0);
             mv.visitMethodInsn(184, DescriptorUtil.getInternalName(annotationHelperClass == null?(annotationHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.bN")):annotationHelperClass), "getClassDeclaredAnnotations",
                                   "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
             mv.visitLabel(label);
         }
        super.visitInsn(opcode);
    }

    /**
     * Appends the exception handler after all original code, just before the maxima are written,
     * so guardEnd falls past the last instruction of the try range.
     */
    public void visitMaxs(int maxStack, int maxLocals) {
        if (methodName.equals("getDeclaredMethod") &&
            (descriptor.equals(methodDescriptor) ||
             descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))
        {
            // Control reaches this point only through the handler, with the caught
            // NoSuchMethodException on the stack as the helper's first argument; when the guards
            // skip the helper, ATHROW (191) at the label rethrows that same exception.
            mv.visitLabel(this.guardEnd);
            Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label); 
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitVarInsn(25, 2);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(methodHelperClass == null?(methodHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jE")):methodHelperClass),
                                     "getDeclaredMethod",
                                     "(Ljava/lang/NoSuchMethodException;Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
            // ARETURN hands back the helper's Method instead of letting the exception propagate.
            mv.visitInsn(176);
            mv.visitLabel(label);
            mv.visitInsn(191);
        }
        else if (methodName.equals("getDeclaredField") &&
                (descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
                 descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")))
        {
            // Same handler shape for fields: the caught NoSuchFieldException, the receiver and the
            // name go to the field helper.
            mv.visitLabel(this.guardEnd);
            Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label);
        	mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(fieldHelperClass == null?(fieldHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.jG")):fieldHelperClass), "getDeclaredField", "(Ljava/lang/NoSuchFieldException;Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");
            mv.visitInsn(176);
            mv.visitLabel(label);
            mv.visitInsn(191);            
        }
        else if (methodName.equals("getDeclaredConstructor"))
        {
            mv.visitLabel(this.guardEnd);
            Label label = new Label(); 
        	BytecodeHelpers.emitDebugGuard(mv, label);
        	BytecodeHelpers.emitActiveCheck(mv, label); 
            mv.visitVarInsn(25, 0);
            mv.visitVarInsn(25, 1);
            mv.visitMethodInsn(184, DescriptorUtil.getInternalName(constructorHelperClass == null?(constructorHelperClass = MethodInterceptor.classForName("com.talnolio.javarebel.eL")):constructorHelperClass), "getDeclaredConstructor", "(Ljava/lang/NoSuchMethodException;Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;");
            mv.visitInsn(176);
            mv.visitLabel(label);
            mv.visitInsn(191);            
        }
        // The incoming maxima are replaced by zeros because the added code changes stack use and
        // this adapter does not recount it.
        super.visitMaxs(0, 0);
    }
    
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so the visit methods can load helpers without a throws clause.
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
