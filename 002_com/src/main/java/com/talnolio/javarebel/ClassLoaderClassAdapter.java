package com.talnolio.javarebel;

/**
 * Every constructor gets loader registration at its returns; findLoadedClass gets its receiver
 * replaced. A field for the loader's store is added.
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

  @Override
  public void visitEnd() {
    // Holds the loader's ClassLoaderStoreImpl (see VmAccess.getClassLoaderStore), so the store lives
    // as long as the loader.
    if (!isJaveleonMember(ClassSetHolder.LOADER_STORE_FIELD)) {
      super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC, ClassSetHolder.LOADER_STORE_FIELD, "Ljava/lang/Object;", null, null).visitEnd();
    }
    super.visitEnd();
  }
}
