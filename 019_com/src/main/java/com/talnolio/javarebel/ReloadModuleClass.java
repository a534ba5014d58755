/*
 * Routes getDefiningReloadModule, flipReloaded and isReloaded to the adapters that emit their
 * bodies, and leaves other methods as visited.
 */
package com.talnolio.javarebel;

public class ReloadModuleClass extends ClassAdapter {
  
  public ReloadModuleClass(String desc, ClassVisitor cv, ClassLoader cl) {
    // Only cv is passed to ClassAdapter; desc and cl are not stored.
    super(cv);
  }
  
  public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(acc, name, desc, signature, exceptions);
    if (name.equals("getDefiningReloadModule")) {
      mv = new DefiningReloadModuleMethod(this, mv);
    } else if (name.equals("flipReloaded")) {
      mv = new FlipReloadedMethod(this, mv);
    } else if (name.equals("isReloaded")) {
      mv = new IsReloadedMethod(this, mv);
    }
    return mv;
  }
}
