/*
 * Replaces the bodies of the five listed methods with generated code and passes all other methods
 * through. The form is chosen at transformation time. When reload triggering is on or any reload
 * has been counted, the stubs consult per-instance state through ReloadHookEmitter and the hook
 * classes. Otherwise they return this, 1, or the java.lang.Object equals and hashCode results.
 * Each rewrite returns null, so the incoming body is discarded.
 */
package com.talnolio.javarebel;

/**
 * Rewrites the bodies of _jr$gOrg, _jr$gFOr, _jr$iCur, equals and hashCode
 */
public class OriginMethodAdapter extends ClassAdapter implements Opcodes {

  public OriginMethodAdapter(ClassWriter cw) {
    super(cw);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    boolean checkCurrent = false;
    // Evaluated on every visitMethod call, so a reload counted between two transformations changes
    // the bodies later classes receive.
    if (FeatureSettings.isTriggerReload() || ReloadRegistry.getReloadCount() > 0) {
      checkCurrent = true;
    }

    if (name.equals("_jr$gOrg")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      // The shared state for this is kept in local 1; when it is null the method returns this,
      // otherwise it returns that state's getOrigin(). _jr$gFOr below follows the same steps with
      // getFieldOrigin().
      if (checkCurrent) {
        Label noRebel = new Label();
        mw.visitVarInsn(ALOAD, 0);

        ReloadHookEmitter.invokeGetShared(mw);
        mw.visitVarInsn(ASTORE, 1);
        mw.visitVarInsn(ALOAD, 1);
        mw.visitJumpInsn(IFNULL, noRebel);
        mw.visitVarInsn(ALOAD, 1);
        mw.visitMethodInsn(INVOKEVIRTUAL, ClassNameConstants.instanceStateName, "getOrigin", "()" + ClassNameConstants.rebelTypeDescriptor, false);
        mw.visitInsn(ARETURN);

        mw.visitLabel(noRebel);
        mw.visitVarInsn(ALOAD, 0);
        mw.visitInsn(ARETURN);
      } else {
        mw.visitVarInsn(ALOAD, 0);
        mw.visitInsn(ARETURN);
      }

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      return null;
    } else if (name.equals("_jr$gFOr")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();
      if (checkCurrent) {
        Label noRebel = new Label();
        mw.visitVarInsn(ALOAD, 0);
        ReloadHookEmitter.invokeGetShared(mw);
        mw.visitVarInsn(ASTORE, 1);
        mw.visitVarInsn(ALOAD, 1);
        mw.visitJumpInsn(IFNULL, noRebel);
        mw.visitVarInsn(ALOAD, 1);
        mw.visitMethodInsn(INVOKEVIRTUAL, ClassNameConstants.instanceStateName, "getFieldOrigin", "()" + ClassNameConstants.rebelTypeDescriptor, false);
        mw.visitInsn(ARETURN);

        mw.visitLabel(noRebel);
        mw.visitVarInsn(ALOAD, 0);
        mw.visitInsn(ARETURN);
      } else {
        mw.visitVarInsn(ALOAD, 0);
        mw.visitInsn(ARETURN);
      }
      mw.visitMaxs(2, 2);
      mw.visitEnd();
      return null;
    } else if (name.equals("_jr$iCur")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();

      // Reads the boolean _jr$isRel field of this.getClass() and flips it with XOR 1, so a set
      // flag (1) yields 0 and a clear flag yields 1; without reload support the answer is always
      // 1.
      if (checkCurrent) {
        mw.visitVarInsn(ALOAD, 0);
        mw.visitMethodInsn(INVOKEVIRTUAL, ClassNameConstants.objectName, "getClass", "()" + ClassNameConstants.classDescriptor, false);
        mw.visitFieldInsn(GETFIELD, ClassNameConstants.className, "_jr$isRel", "Z");
        mw.visitInsn(ICONST_1);
        mw.visitInsn(IXOR);
      } else {
        mw.visitInsn(ICONST_1);
      }

      mw.visitInsn(IRETURN);
      mw.visitMaxs(2,2);
      mw.visitEnd();
      return null;
    } else if (name.equals("equals")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);

      mw.visitCode();
      // Only an argument of the rebel type reaches ObjectCompareHooks.emitCompareObject together
      // with this; any other argument gives false, and so does null, because INSTANCEOF rejects
      // null.
      if (checkCurrent) {
        Label skip = new Label();
        mw.visitVarInsn(ALOAD, 1);
        mw.visitTypeInsn(INSTANCEOF, ClassNameConstants.rebelTypeName);
        mw.visitJumpInsn(IFEQ, skip);
        mw.visitVarInsn(ALOAD, 0);
        mw.visitVarInsn(ALOAD, 1);
        mw.visitTypeInsn(CHECKCAST, ClassNameConstants.rebelTypeName);
        ObjectCompareHooks.emitCompareObject(mw);
        mw.visitInsn(IRETURN);

        mw.visitLabel(skip);
        mw.visitInsn(ICONST_0);
        mw.visitInsn(IRETURN);
      } else {

        mw.visitVarInsn(ALOAD, 0);
        mw.visitVarInsn(ALOAD, 1);

        mw.visitMethodInsn(INVOKESPECIAL, ClassNameConstants.objectName, name, "(Ljava/lang/Object;)Z", false);
        mw.visitInsn(IRETURN);
      }
      mw.visitMaxs(2,2);
      mw.visitEnd();
      return null;
    } else if (name.equals("hashCode")) {
      MethodVisitor mw = cv.visitMethod(access, name, desc, signature, exceptions);
      mw.visitCode();

      // Class instances get their hash from HashCodeHooks.emitGetClassHashCode. For any other
      // object, a zero from invokeUpdateFlag falls back to Object.hashCode. Otherwise, a non-zero
      // invokeIsCurrent answers with the identity hash hook, and a zero one goes on to the code
      // below.
      if (checkCurrent) {

        Label notcurrent = new Label();
        Label notHasMethod = new Label();
        Label notAnswer = new Label();

        // this may itself be a Class instance
        mw.visitVarInsn(ALOAD, 0);
        // Local 1 is scratch space, which is why the stubs declare two locals.
        mw.visitVarInsn(ASTORE, 1);
        mw.visitVarInsn(ALOAD, 1);
        mw.visitTypeInsn(INSTANCEOF, ClassNameConstants.className);
        mw.visitJumpInsn(IFEQ, notcurrent);
        mw.visitVarInsn(ALOAD, 1);
        mw.visitTypeInsn(CHECKCAST, ClassNameConstants.className);

        HashCodeHooks.emitGetClassHashCode(mw);
        mw.visitInsn(IRETURN);

        mw.visitLabel(notcurrent);
        mw.visitVarInsn(ALOAD, 0);
        ReloadHookEmitter.invokeUpdateFlag(mw);
        mw.visitJumpInsn(IFNE, notHasMethod);
        mw.visitVarInsn(ALOAD, 0);
        mw.visitMethodInsn(INVOKESPECIAL, ClassNameConstants.objectName, name, desc, false);
        mw.visitInsn(IRETURN);

        mw.visitLabel(notHasMethod);
        mw.visitVarInsn(ALOAD, 0);
        ReloadHookEmitter.invokeIsCurrent(mw);
        mw.visitJumpInsn(IFEQ, notAnswer);
        mw.visitVarInsn(ALOAD, 0);
        HashCodeHooks.emitGetIdentityHashCode(mw);
        mw.visitInsn(IRETURN);

        mw.visitLabel(notAnswer);
        // return getCurrent().hashCode();
        mw.visitVarInsn(ALOAD, 0);
        ReloadHookEmitter.invokeGetCurrent(mw);
        mw.visitMethodInsn(INVOKEVIRTUAL, ClassNameConstants.rebelTypeName, name, desc, false);
        mw.visitInsn(IRETURN);

      } else {
        mw.visitVarInsn(ALOAD, 0);
        mw.visitMethodInsn(INVOKESPECIAL, ClassNameConstants.objectName, name, "()I", false);
        mw.visitInsn(IRETURN);
      }

      mw.visitMaxs(2, 2);
      mw.visitEnd();
      return null;

    }

    return super.visitMethod(access, name, desc, signature, exceptions);
  }

}
