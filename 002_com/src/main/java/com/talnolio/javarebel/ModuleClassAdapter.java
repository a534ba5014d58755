/*
 * Wraps each method named build with a no-argument descriptor in a ModuleBuildAdapter. name holds
 * this class's name, which the wrapper uses as the owner of its emitted field and method
 * instructions.
 */
package com.talnolio.javarebel;

public class ModuleClassAdapter extends MemberTrackingVisitor {  
  final String name;
  
  public ModuleClassAdapter(String className, ClassVisitor writer, TypeCache typeCache) {
    super(className, writer, typeCache);
    this.name = className;
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mw = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("build") && desc.startsWith("()")) {
      mw = new ModuleBuildAdapter(this, mw);
    }
    return mw;
  }
}
