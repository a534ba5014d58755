/*
 * Routes each method named getMostSpecific, whatever its descriptor, to MostSpecificMethodAdapter.
 * All other methods come back from the MemberTrackingVisitor chain unchanged.
 */
package com.talnolio.javarebel;

public class MostSpecificClassAdapter extends MemberTrackingVisitor {
  public MostSpecificClassAdapter(String className, ClassVisitor writer, TypeCache typeCache) {
    super(className, writer, typeCache);
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mw = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("getMostSpecific")) {
      mw = new MostSpecificMethodAdapter(this, mw);
    }
    return mw;
  }
}
