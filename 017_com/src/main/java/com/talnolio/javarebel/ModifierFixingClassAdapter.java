/*
 * Class visitor that passes every event through and wraps each method visitor in a
 * ModifierFixingMethodAdapter; the fixModifiers flag, false with the one-argument constructor, is
 * read by that adapter through shouldFixModifiers to choose between a guarded and an unconditional
 * rewrite of getModifiers calls.
 */
package com.talnolio.javarebel;

public class ModifierFixingClassAdapter extends ClassAdapter implements Opcodes { 

  private final boolean fixModifiers;
  
  public ModifierFixingClassAdapter(ClassVisitor cv) { 
    this(cv, false);
  }
  
  public ModifierFixingClassAdapter(ClassVisitor cv, boolean fix) { 
    super(cv);
    fixModifiers = fix;
  }

  public void visit(int version, int access, String cls, String signature,
      String superName, String[] interfaces) {
    super.visit(version, access, cls, signature, superName, interfaces);
  }
  
  public MethodVisitor visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    MethodVisitor result = super.visitMethod(access, name, desc, signature, exceptions);
    return new ModifierFixingMethodAdapter(this, result);
  }
  
  static boolean shouldFixModifiers(ModifierFixingClassAdapter adapter) {
    return adapter.fixModifiers; 
  }
}
