/*
 * Routes each method to a rewriting visitor by name. _jr$ig$ and _jr$ip$ methods go to
 * ReloadMethodAdapter as getter or setter bridges. _jr$xHas and _jr$xSCr get bodies written here
 * through BridgeMethodEmitter. Constructors go to InitRedirectAdapter, and every other method
 * except <clinit> goes to ReloadMethodDispatchAdapter. visit must run before any visitMethod,
 * because it records superName and the interface flag those visitors receive.
 */
package com.talnolio.javarebel;

/**
 * Rewrites the bodies of generated _jr$ methods, constructors and other methods
 */
public class ReloadClassTransformer extends ClassAdapter {

  private final String className;
  private final LambdaRegistry classInfo;
  private String superName;
  private boolean withOrigin;
  private boolean isInterfaceVersioned;

  public ReloadClassTransformer(ClassWriter cw, String className, LambdaRegistry callSiteName, boolean withOrigin) {
    super(cw);
    this.className = className;
    this.classInfo = callSiteName;
    this.withOrigin = withOrigin;
  }

  @Override
  public void visit(int version, int access, String name, String sig, String superName, String[] interfaces) {
    super.visit(version, access, name, sig, superName, interfaces);
    this.superName = superName;
    // The low 16 bits of the version hold the major version; only interfaces at 0x34 or above
    // count, and this flag selects the default-method kind in dispatch.
    this.isInterfaceVersioned = AccessFlags.hasFlag(access, Opcodes.ACC_INTERFACE) && ((version & 0xffff) >= 0x34);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Native and abstract methods have no code to rewrite, so the writer's visitor is returned as
    // it is.
    if (AccessFlags.isNative(access) || AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT)) {
      return mv;
    }

    // _jr$ names other than the four handled here keep the plain writer visitor.
    if (name.startsWith("_jr$")) {

      if (name.startsWith("_jr$ig$")) {
        mv = new ReloadMethodAdapter(mv, className, classInfo, false, access, name, desc, signature, exceptions);
      } else
        if (name.startsWith("_jr$ip$")) {
          mv = new ReloadMethodAdapter(mv, className, classInfo, true, access, name, desc, signature, exceptions);
        } else
          if (name.equals("_jr$xHas")) {
            return rewriteHasMethod(mv);
          } else if (name.equals("_jr$xSCr")) {
            return rewriteSCrMethod(mv);
          }

    } else if (name.equals("<init>")) {
      mv = new InitRedirectAdapter(mv, className, superName, classInfo, access, name, desc, signature, exceptions);
    } else {
      if (!name.equals("<clinit>")) {
        mv = new ReloadMethodDispatchAdapter(mv, className, classInfo, isInterfaceVersioned, 
                                             access, name, desc, signature, exceptions);
      }
    }
    return mv;
  }

  private MethodVisitor rewriteHasMethod(MethodVisitor mv) {

    // The body goes straight to the writer, and returning null drops the incoming code;
    // rewriteSCrMethod works the same way.
    mv.visitCode();
    BridgeMethodEmitter.emitCrossFlagCheck(mv, className, superName);
    mv.visitEnd();
    return null;
  }

  private MethodVisitor rewriteSCrMethod(MethodVisitor mv) {
    mv.visitCode();
    BridgeMethodEmitter.emitCrossClassBody(mv, className, withOrigin, superName, classInfo.getClassInfo(), className);
    mv.visitEnd();
    return null;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    return super.visitField(access, name, desc, signature, value);
  }

}
