/*
 * Appends to the method body from MethodAdapter.generate a refresh of a PropertyResourceBundle's
 * lookup field. The emitted code passes the bundle in local 0 to needsUpdate on the class cached
 * in ResourceBundleSupport.reloaderClass, and only when that returns true stores that class's load
 * result into lookup.
 */
package com.talnolio.javarebel;

class ResourceBundleLookupGenerator extends MethodAdapter implements Opcodes {

  public ResourceBundleLookupGenerator(MethodVisitor mw) {
    super(mw);
  }

  public void generate() {
    super.generate();

    // reloads the bundle's lookup map when it needs an update
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(184, TypeUtils.getInternalName(ResourceBundleSupport.reloaderClass == null ? (ResourceBundleSupport.reloaderClass = ResourceBundleSupport.loadClass("com.talnolio.javarebel.cW")) : ResourceBundleSupport.reloaderClass), "needsUpdate", "(Ljava/util/PropertyResourceBundle;)Z");
    Label noUpdate = new Label();
    // ifeq (153) jumps to noUpdate, skipping the reload, when needsUpdate returns false.
    mv.visitJumpInsn(153, noUpdate);
    Label iftrue = new Label();
    mv.visitLabel(iftrue);
    // The first load is the putfield target and the second is the argument to load.
    mv.visitVarInsn(25, 0);
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(184, TypeUtils.getInternalName(ResourceBundleSupport.reloaderClass == null ? (ResourceBundleSupport.reloaderClass = ResourceBundleSupport.loadClass("com.talnolio.javarebel.cW")) : ResourceBundleSupport.reloaderClass), "load", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Map;");
    mv.visitFieldInsn(181, "java/util/PropertyResourceBundle", "lookup", "Ljava/util/Map;");
    mv.visitLabel(noUpdate);
  }

}
