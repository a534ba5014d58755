/*
 * Inserts a prologue at the start of each wrapped method. It passes the instance to the helper's
 * static needsUpdate, and when that returns true it reloads the bundle's contents before the
 * original body runs. If the class declares a resources field of type Properties, that field gets
 * the result of loadProperties. Otherwise the lookup Map gets the result of loadMap.
 */
package com.talnolio.javarebel;

class ResourceLoadVisitor extends MethodAdapter implements Instrumented {
   private final ClassMetadata metadata;

   public ResourceLoadVisitor(MethodVisitor visitor, ClassMetadata metadata) {
      super(visitor);
      this.metadata = metadata;
   }

   public void visitCode() {
      super.visitCode();
      this.methodVisitor.visitVarInsn(25, 0);
      this.methodVisitor.visitMethodInsn(184, TypeDescriptor.getInternalName(ClassTransformer.bundleSupportClass == null?(ClassTransformer.bundleSupportClass = ClassTransformer.loadClass("com.talnolio.javarebel.oH")):ClassTransformer.bundleSupportClass), "needsUpdate", "(Ljava/util/PropertyResourceBundle;)Z");
      Label skipLabel = new Label();
      // 153 is IFEQ: a false (0) result from needsUpdate jumps to skipLabel, past the reload.
      this.methodVisitor.visitJumpInsn(153, skipLabel);
      Label startLabel = new Label();
      this.methodVisitor.visitLabel(startLabel);
      this.methodVisitor.visitVarInsn(25, 0);
      // Two loads of slot 0: the lower one becomes the PUTFIELD (181) target and the upper one the
      // argument to the load call.
      this.methodVisitor.visitVarInsn(25, 0);
      if(this.metadata.findField("resources", "Ljava/util/Properties;") != null) {
         this.methodVisitor.visitMethodInsn(184, TypeDescriptor.getInternalName(ClassTransformer.bundleSupportClass == null?(ClassTransformer.bundleSupportClass = ClassTransformer.loadClass("com.talnolio.javarebel.oH")):ClassTransformer.bundleSupportClass), "loadProperties", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Properties;");
         this.methodVisitor.visitFieldInsn(181, "java/util/PropertyResourceBundle", "resources", "Ljava/util/Properties;");
         // skipLabel is placed after the store in both branches, so both paths rejoin at the
         // method's original first instruction.
         this.methodVisitor.visitLabel(skipLabel);
      } else {
         this.methodVisitor.visitMethodInsn(184, TypeDescriptor.getInternalName(ClassTransformer.bundleSupportClass == null?(ClassTransformer.bundleSupportClass = ClassTransformer.loadClass("com.talnolio.javarebel.oH")):ClassTransformer.bundleSupportClass), "loadMap", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Map;");
         this.methodVisitor.visitFieldInsn(181, "java/util/PropertyResourceBundle", "lookup", "Ljava/util/Map;");
         this.methodVisitor.visitLabel(skipLabel);
      }

   }
}
