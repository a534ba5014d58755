package com.talnolio.javarebel;

/**
 * Class adapter of BaseFieldAccessor: the base of the agent's field accessors also implements the
 * JDK FieldAccessor interface, so the accessor that FieldAccessorFactory.newFieldAccessor returns
 * passes the cast back to FieldAccessor in Field's rewritten accessor lookup.
 */
public class BaseFieldAccessorAdapter extends DelegatingClassVisitor {

  public BaseFieldAccessorAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    String fieldAccessor = RebelFlags.getReflectionPackage() + "/FieldAccessor";
    String[] all = new String[interfaces == null ? 1 : interfaces.length + 1];
    if (interfaces != null) System.arraycopy(interfaces, 0, all, 0, interfaces.length);
    all[all.length - 1] = fieldAccessor;
    super.visit(version, access, name, signature, superName, all);
  }
}
