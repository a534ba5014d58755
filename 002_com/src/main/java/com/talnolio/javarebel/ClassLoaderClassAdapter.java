package com.talnolio.javarebel;

/**
 * Every constructor gets loader registration at its returns; findLoadedClass gets its receiver
 * replaced.
 */
public class ClassLoaderClassAdapter extends MemberTrackingVisitor {
  public ClassLoaderClassAdapter(String className, ClassVisitor writer, TypeCache typeCache) {
    super(className, writer, typeCache);
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mw = super.visitMethod(access, name, desc, signature, exceptions);
    
    if (name.equals("<init>")) {
      mw = new ClassLoaderInitAdapter(this, mw);
    } else if (name.equals("findLoadedClass")) {
      mw = new FindLoadedClassAdapter(this, mw);
    }
    
    return mw;
  }
}
