/*
 * Prefixes a method body with a check: if BundleReloader.needsUpdate(this) is true, the bundle's
 * data is reloaded into a field of java/util/PropertyResourceBundle. The class visitor's
 * hasResources flag picks the target, either a Properties from loadProperties stored into
 * resources or a Map from loadMap stored into lookup.
 */
package com.talnolio.javarebel;

/**
 * Method visitor for {@link PropertyResourceBundle} - generates hooks in methods to monitor for changes.
 */
class PropertiesLookupMethodVisitor extends DelegatingMethodVisitor implements Opcodes {

  final PropertiesBundleClassVisitor classVisitor;

  public PropertiesLookupMethodVisitor(PropertiesBundleClassVisitor classVisitor, MethodVisitor mv) {
    super(mv);
    this.classVisitor = classVisitor;
  }

  @Override
  public void visitCode() {
    super.visitCode();

    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleReloader.class),
      "needsUpdate", "(Ljava/util/PropertyResourceBundle;)Z", false);
    Label l8 = new Label();
    // IFEQ branches when needsUpdate returned false (0), skipping the reload and running the
    // original body.
    mv.visitJumpInsn(IFEQ, l8);

    Label l6 = new Label();
    mv.visitLabel(l6);

    // this is pushed twice: the upper copy is the loader call's argument and the lower one is the
    // PUTFIELD target.
    mv.visitVarInsn(ALOAD, 0);
    mv.visitVarInsn(ALOAD, 0);
    if (classVisitor.hasResources) {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleReloader.class),
        "loadProperties", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Properties;", false);
      mv.visitFieldInsn(PUTFIELD, "java/util/PropertyResourceBundle", "resources",
        "Ljava/util/Properties;");
      mv.visitLabel(l8);
    } else {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleReloader.class),
        "loadMap", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Map;", false);
      mv.visitFieldInsn(PUTFIELD, "java/util/PropertyResourceBundle", "lookup",
        "Ljava/util/Map;");
      mv.visitLabel(l8);
    }
  }

}
