/*
 * Wraps setAccessible0(AccessibleObject, boolean) with SetAccessibleAdapter when
 * AgentBootstrap.reflectionEnabled and FeatureSettings.isUnusedFlag() are both true. Other methods
 * pass through.
 */
package com.talnolio.javarebel;

public class SetAccessibleClass extends PlainClassDefinition {
  
  public SetAccessibleClass(String desc, ClassVisitor cv, ClassLoader cl) {
    super(desc, cv, cl);
  }
  
  public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(acc, name, desc, signature, exceptions);
    // Both the name and the full descriptor must match.
    if (AgentBootstrap.reflectionEnabled && FeatureSettings.isUnusedFlag() && name.equals("setAccessible0") && desc.equals("(Ljava/lang/reflect/AccessibleObject;Z)V")) {
      mv = new SetAccessibleAdapter(this, mv);
    }
    return mv;
  }
}
