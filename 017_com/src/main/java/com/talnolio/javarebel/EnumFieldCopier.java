/*
 * Adds reload support to enum classes only. Their static initializer is wrapped in
 * StaticFieldInitAdapter, and visitEnd appends a static __jr_copy_enum_filed__ method. That method
 * takes two instances, copies each instance field from the first to the second, calls
 * copyOrdinalValue with both and returns the second. If the second is null or has a different
 * runtime class, it returns the first unchanged.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;

public class EnumFieldCopier
extends ClassAdapter
implements Opcodes {
  private final ClassFileEntry classInfo;
  private final String className;
  private final boolean isEnum;
  // cached class literal of the enum reload helper
  static Class reloaderUtilClass;
  
  public EnumFieldCopier(ClassVisitor cv, ClassFileEntry classInfo) {
    super(cv);
    this.classInfo = classInfo;
    this.className = classInfo.getClassInfo().className;
    // 0x4000 is ACC_ENUM.
    this.isEnum = ((classInfo.getClassInfo().modifiers & 0x4000) != 0);
  }
  
  public void visitEnd() {
    if (this.isEnum) {
      addCopyEnumMethod();
    }
    super.visitEnd();
  }
  
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if ((this.isEnum) && ("<clinit>".equals(name))) {
      return new StaticFieldInitAdapter(this, mv, access, name, desc);
    }
    return mv;
  }
  
  private void addCopyEnumMethod() {
    ClassVisitor cw = this.cv;
    MethodVisitor mv = 
      cw.visitMethod(4106, "__jr_copy_enum_filed__", RebelNames.makeBridgeDescriptor(this.className), null, null);
    
    mv.visitCode();
    
    Label l0 = new Label();
    mv.visitLabel(l0);
    mv.visitJumpInsn(65533, l0);
    
    // A null second argument jumps to l1, which returns the first argument.
    mv.visitVarInsn(25, 1);
    
    Label l1 = new Label();
    mv.visitJumpInsn(198, l1);
    
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(182, "java/lang/Object", "getClass", 
      "()Ljava/lang/Class;", false);
    mv.visitVarInsn(25, 1);
    mv.visitMethodInsn(182, "java/lang/Object", "getClass", 
      "()Ljava/lang/Class;", false);
    
    Label l2 = new Label();
    // Equal runtime classes jump to l2 for the copy, and different ones fall through to l1.
    mv.visitJumpInsn(165, l2);
    mv.visitLabel(l1);
    
    // One full frame serves both labels, since the locals are just the two parameters of a static
    // method and the stack is empty at each label.
    Object[] stackArgs = 
      BytecodeHelper2.frameLocals(this.className, 8, 
      RebelNames.makeBridgeDescriptor(this.className), 
      new String[0]);
    
    mv.visitFrame(-1, stackArgs.length, stackArgs, 0, FrameArgs.EMPTY_ARGS);
    
    mv.visitVarInsn(25, 0);
    mv.visitInsn(176);
    
    mv.visitLabel(l2);
    mv.visitFrame(-1, stackArgs.length, stackArgs, 0, FrameArgs.EMPTY_ARGS);
    
    // Fields come from the latest class version, not from the class being visited. Each non-static
    // field is read from local 0 and stored into local 1.
    for (FieldDescriptor field : (Collection<FieldDescriptor>) this.classInfo.getLatestClass().getFields()) {
      if (!Modifier.isStatic(field.getAccess())) {
        mv.visitVarInsn(25, 1);
        mv.visitVarInsn(25, 0);
        mv.visitFieldInsn(180, this.className, field.getName(), field.getDescriptor());
        mv.visitFieldInsn(181, this.className, field.getName(), field.getDescriptor());
      }
    }

    mv.visitVarInsn(25, 0);
    mv.visitVarInsn(25, 1);
    // The helper class is resolved once, lazily, and then kept in the static field.
    Class clz = reloaderUtilClass;
    if (clz == null) {
      clz = new ReflectionHelper3[0].getClass().getComponentType();
      reloaderUtilClass = clz;
    }
    mv.visitMethodInsn(184, TypeDescriptor.getInternalName(clz), "copyOrdinalValue", 
      "(Ljava/lang/Enum;Ljava/lang/Enum;)V", false);
    
    mv.visitVarInsn(25, 1);
    mv.visitInsn(176);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }
  
  static String getClassName(EnumFieldCopier x0) {
    return x0.className;
  }
}
