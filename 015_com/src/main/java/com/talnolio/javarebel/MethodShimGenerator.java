/*
 * Adds two static synthetic shims for a field, one reading and one writing it, each taking the
 * object as its first parameter. Outside companion mode a shim first asks
 * ObjectHelper.emitCurrentInstance for the object's current instance. When that is an instance of
 * the class it reads or writes the field there, otherwise on the parameter itself. In companion
 * mode the shim uses the parameter directly. addMethodShims clears final, volatile and transient
 * and sets synthetic before both shims are built.
 */
package com.talnolio.javarebel;

public class MethodShimGenerator
{
  public static void addMethodShims(ClassVisitor cv, String className, int access, String name, String desc, boolean companion)
  {
    // synthetic, without final, volatile and transient
    access = access & 0xFFFFFF2F | 0x1000;
    addReturningShim(cv, className, access, name, desc, companion);
    addVoidShim(cv, className, access, name, desc, companion);
  }
  


  private static void addReturningShim(ClassVisitor cv, String className, int access, String name, String desc, boolean companion)
  {
    // The name comes from prefixFor on the field name. The parameter is typed as the class itself
    // for a private field of a class without parentheses in its name, and as Object otherwise.
    String shimName = ReloadInvocationRewriter.prefixFor(name, true);
    String shimDesc = "(" + KnownNames.OBJECT_DESC + ")" + desc;
    if ((AccessFlags.isPrivate(access)) && 
      (!ReloadInvocationRewriter.containsParens(className))) {
      shimDesc = "(" + TypeDescriptor.getObjectType(className).getDescriptor() + ")" + desc;
    }
    
    MethodVisitor code = cv.visitMethod(8 | access, shimName, shimDesc, null, null);
    code.visitCode();
    

    emitReturningCall(code, access, className, name, desc, companion);
    
    code.visitEnd();
  }
  
  /**
   * Frame for the common case: locals of a static method (flag 8) taking one Object, and an empty
   * stack. It is rebuilt when the parameter is typed as the class.
   */
  private static final Object[] voidFrame = FrameUtil.buildFrameArgsFromFlags("", 8, "(" + 
    KnownNames.OBJECT_DESC + ")V");
  

  public static void emitReturningCall(MethodVisitor code, int access, String className, String name, String desc, boolean companion)
  {
    boolean staticCall = (AccessFlags.isPrivate(access)) && (!ReloadInvocationRewriter.containsParens(className));
    
    if (companion) {
      if (staticCall) {
        BytecodeEmitter.pushThis(code);
      } else {
        BytecodeEmitter.castThis(code, className);
      }
    } else {
      Label label = new Label();
      Object[] staticFrame = voidFrame;
      if (staticCall) {
        staticFrame = FrameUtil.buildFrameArgsFromFlags("", 8, "(" + 
          TypeDescriptor.getObjectType(className).getDescriptor() + ")V");
      }
      
      if (staticCall) {
        BytecodeEmitter.pushThis(code);
      } else {
        BytecodeEmitter.castThis(code, TypeDescriptor.getInternalName(com.talnolio.jrebelbase.VersionedObject.class));
      }
      ObjectHelper.emitCurrentInstance(code);
      code.visitTypeInsn(193, className);
      // INSTANCEOF gives 0 for null or for an object of another class, sending control to label.
      code.visitJumpInsn(153, label);
      
      if (staticCall) {
        BytecodeEmitter.pushThis(code);
      } else {
        BytecodeEmitter.castThis(code, TypeDescriptor.getInternalName(com.talnolio.jrebelbase.VersionedObject.class));
      }
      // The current instance is fetched again rather than kept on the stack, then cast and read.
      ObjectHelper.emitCurrentInstance(code);
      code.visitTypeInsn(192, className);
      code.visitFieldInsn(180, className, name, desc);
      code.visitInsn(TypeDescriptor.getType(desc).getOpcode(172));
      
      // Fallback reads the field on the parameter itself; the frame lists only the parameter
      // locals and an empty stack.
      code.visitLabel(label);
      code.visitFrame(-1, staticFrame.length, staticFrame, 0, FrameUtil.EMPTY);
      
      if (staticCall) {
        BytecodeEmitter.pushThis(code);
      } else {
        BytecodeEmitter.castThis(code, className);
      }
    }
    
    code.visitFieldInsn(180, className, name, desc);
    code.visitInsn(TypeDescriptor.getType(desc).getOpcode(172));
    code.visitMaxs(2, 1);
  }
  

  private static void addVoidShim(ClassVisitor cv, String className, int access, String name, String desc, boolean companion)
  {
    String shimName = ReloadInvocationRewriter.prefixFor(name, false);
    String shimDesc = "(" + KnownNames.OBJECT_DESC + desc + ")V";
    if ((AccessFlags.isPrivate(access)) && 
      (!ReloadInvocationRewriter.containsParens(className))) {
      shimDesc = "(" + TypeDescriptor.getObjectType(className).getDescriptor() + desc + ")V";
    }
    
    MethodVisitor code = cv.visitMethod(8 | access, shimName, shimDesc, null, null);
    code.visitCode();
    
    emitVoidCall(code, access, className, name, desc, companion);
    
    code.visitEnd();
  }
  
  /**
   * The write counterpart of emitReturningCall: the value in slot 1 goes to the current instance
   * when it belongs to this class, otherwise to the parameter.
   */
  public static void emitVoidCall(MethodVisitor code, int access, String className, String name, String desc, boolean companion)
  {
    boolean staticCall = (AccessFlags.isPrivate(access)) && (!ReloadInvocationRewriter.containsParens(className));
    
    if (companion) {
      if (staticCall) {
        BytecodeEmitter.pushThis(code);
      } else {
        BytecodeEmitter.castThis(code, className);
      }
    } else {
      // This frame includes the value type, so unlike voidFrame it is built on every call.
      Object[] staticFrame = FrameUtil.buildFrameArgsFromFlags("", 8, "(" + 
        KnownNames.OBJECT_DESC + desc + ")V");
      
      if (staticCall) {
        staticFrame = FrameUtil.buildFrameArgsFromFlags("", 8, "(" + 
          TypeDescriptor.getObjectType(className).getDescriptor() + desc + ")V");
      }
      
      Label label = new Label();
      if (staticCall) {
        BytecodeEmitter.pushThis(code);
      } else {
        BytecodeEmitter.castThis(code, TypeDescriptor.getInternalName(com.talnolio.jrebelbase.VersionedObject.class));
      }
      ObjectHelper.emitCurrentInstance(code);
      code.visitTypeInsn(193, className);
      code.visitJumpInsn(153, label);
      
      if (staticCall) {
        BytecodeEmitter.pushThis(code);
      } else {
        BytecodeEmitter.castThis(code, TypeDescriptor.getInternalName(com.talnolio.jrebelbase.VersionedObject.class));
      }
      ObjectHelper.emitCurrentInstance(code);
      code.visitTypeInsn(192, className);
      
      code.visitVarInsn(TypeDescriptor.getType(desc).getOpcode(21), 1);
      code.visitFieldInsn(181, className, name, desc);
      code.visitInsn(177);
      
      code.visitLabel(label);
      
      code.visitFrame(-1, staticFrame.length, staticFrame, 0, FrameUtil.EMPTY);
      if (staticCall) {
        BytecodeEmitter.pushThis(code);
      } else {
        BytecodeEmitter.castThis(code, className);
      }
    }
    
    code.visitVarInsn(TypeDescriptor.getType(desc).getOpcode(21), 1);
    code.visitFieldInsn(181, className, name, desc);
    code.visitInsn(177);
    // Three locals: the object in slot 0 and a value that, as a long or double, takes slots 1 and
    // 2.
    code.visitMaxs(3, 3);
  }
}
