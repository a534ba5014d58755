/*
 * Passes each method declaration to the delegate first, then decides which visitor handles its
 * body. Methods named with the "_jr$ig$" or "_jr$ip$" prefix get a generated getter or setter call
 * as their whole body. Native methods, constructors, static methods, class initializers, several
 * named methods and some hook methods keep the delegate's visitor. Remaining non-private instance
 * methods are wrapped in MethodReloadAdapter. hasAccessFlag is set only by visit, so it is
 * meaningful only after visit has run.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MemberFilter;

public final class JrMethodVisitor
  extends DelegatingClassVisitor
{
  private final boolean isNameField;
  private final boolean isAnnotationOrEnum;
  private boolean hasAccessFlag;
  private final String ownerName;

  public JrMethodVisitor(ClassVisitor cv, String ownerName)
  {
    super(cv);
    this.ownerName = ownerName;
    this.isNameField = ownerName.equals(ClassSetHolder.ENUM_NAME);
    this.isAnnotationOrEnum = ownerName.equals(ClassSetHolder.OBJECT_NAME);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    super.visit(version, access, name, signature, superName, interfaces);
    this.hasAccessFlag = AccessFlags.hasFlag(access, 512);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    MethodVisitor mw = super.visitMethod(access, name, desc, signature, exceptions);
    // This is false only when the owner equals OBJECT_NAME and the method is not toString. For
    // example, for that owner hashCode stays unwrapped, while a non-private toString is wrapped.
    boolean withString = (!this.isAnnotationOrEnum) || (name.equals("toString"));
    if (name.startsWith("_jr$")) {
      String origName;
      if (name.startsWith("_jr$ig$")) {
        origName = StringUtils.stripPrefix(name, "_jr$ig$");
        // For the getter form, fieldDesc is taken from the return type of desc.
        String fieldDesc = TypeDescriptor.getReturnType(desc).getDescriptor();
        return emitHookCall(mw, this.ownerName, origName, fieldDesc);
      }if (name.startsWith("_jr$ip$")) {
        origName = StringUtils.stripPrefix(name, "_jr$ip$");
        // For the setter form, the field type is read from argument index 1, so desc must declare
        // at least two arguments.
        String fieldDesc = TypeDescriptor.getArgumentTypes(desc)[1].getDescriptor();
        return emitHookCallStatic(mw, this.ownerName, origName, fieldDesc);
      }
    }
    if (AccessFlags.isNative(access)) {
      return mw;
    }
    if ((AccessFlags.hasFlag(access, 4096)) && (MemberFilter.isJaveleonMember(name)) && (!name.equals("_jr$clearCache")))
    {
      return mw;
    }
    if ((name.equals("<init>")) && (desc.equals(ClassSetHolder.VERSIONED_BASE_CTOR_DESC))) {
      return mw;
    }
    if (((this.isNameField) && (name.equals("name"))) || ((
      (this.isAnnotationOrEnum) && ((name.equals("equals")) || (name.equals("finalize")))))) return mw;

    if ((name.equals("finalize")) && (desc.equals("()V")))
    {
      return mw;
    }if (name.equals("<init>")) {
      return mw;
    }
    if ((AccessFlags.isStatic(access)) || ("<clinit>".equals(name))) {
      return mw;
    }
    MethodVisitor result = mw;
    if ((!AccessFlags.isPrivate(access)) && (withString)) {
      result = new MethodReloadAdapter(result, access, name, desc, signature, exceptions, this.ownerName, this.hasAccessFlag);
    }
    return result;
  }

  private CodeEmitter emitHookCall(MethodVisitor mw, String owner, String fieldName, String fieldDesc)
  {
    mw.visitCode();
    MemberCallEmitter.emitGetterCall(mw, owner, fieldName, fieldDesc, false);
    mw.visitEnd();
    // Returning null means the caller gets no visitor for the original body, so the call emitted
    // above is the method's whole code.
    return null;
  }

  private CodeEmitter emitHookCallStatic(MethodVisitor mw, String owner, String fieldName, String fieldDesc) {
    mw.visitCode();
    MemberCallEmitter.emitSetterCall(mw, owner, fieldName, fieldDesc, false);
    mw.visitEnd();
    return null;
  }
}
