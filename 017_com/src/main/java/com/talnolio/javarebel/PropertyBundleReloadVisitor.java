/*
 * Prepends to each method body a guard that calls the reloader's needsUpdate(this). When it
 * returns true, the bundle's data is replaced before the original code runs; when it returns
 * false, IFEQ jumps straight past the refresh. The owning class visitor decides which field is
 * replaced: with a resources field, loadProperties(this) is stored into resources; otherwise
 * loadMap(this) is stored into lookup.
 */
package com.talnolio.javarebel;

class PropertyBundleReloadVisitor extends MethodAdapter implements Opcodes {

  public PropertyBundleReloadVisitor(PropertyBundleRebelVisitor owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  public void visitCode() {
    super.visitCode();

    // if(ResourceBundleReloader.needsUpdate(this)) {
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(propertyBundleClass != null ? propertyBundleClass : (propertyBundleClass = new ResourceBundleReloader[0].
                           getClass().
                           getComponentType())), "needsUpdate", "(Ljava/util/PropertyResourceBundle;)Z", false);
    Label lend = new Label();
    // 153 = IFEQ
    mv.visitJumpInsn(IFEQ, lend);
    Label updatePoint = new Label();
    mv.visitLabel(updatePoint);
    // this.resources = ResourceBundleReloader.loadProperties(this); <- when the bundle has a "resources" field
    mv.visitVarInsn(ALOAD, 0);
    // The first ALOAD 0 stays on the stack as the PUTFIELD target, and this second one becomes the
    // argument to the loader call.
    mv.visitVarInsn(ALOAD, 0);
    if (PropertyBundleRebelVisitor.hasResources(owner)) {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(propertyBundleClass != null ? propertyBundleClass : (propertyBundleClass = new ResourceBundleReloader[0].
                             getClass().
                             getComponentType())), "loadProperties", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Properties;", false);
      // 181 = PUTFIELD
      mv.visitFieldInsn(PUTFIELD, "java/util/PropertyResourceBundle", "resources", "Ljava/util/Properties;");
      // Both branches place lend after the PUTFIELD, so the false path skips only the refresh and
      // lands on the method's original first instruction.
      mv.visitLabel(lend);
    } else {
      // this.lookup = ResourceBundleReloader.loadMap(this); <- for others
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(propertyBundleClass != null ? propertyBundleClass : (propertyBundleClass = new ResourceBundleReloader[0].
                             getClass().
                             getComponentType())), "loadMap", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Map;", false);
      mv.visitFieldInsn(PUTFIELD, "java/util/PropertyResourceBundle", "lookup", "Ljava/util/Map;");
      mv.visitLabel(lend);
    }
  }
  private final PropertyBundleRebelVisitor owner;
  private static Class propertyBundleClass;
}
