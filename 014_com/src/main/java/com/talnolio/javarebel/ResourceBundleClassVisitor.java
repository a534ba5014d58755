/*
 * Routes two ResourceBundle methods, matched by name and exact descriptor, to the visitors that
 * set and clear BundleContext around PropertyResourceBundle construction: loadBundle(ClassLoader,
 * String, Locale) and handleGetBundle(String, String, boolean, ClassLoader). Any other method,
 * including overloads with other descriptors, passes through unchanged.
 */
package com.talnolio.javarebel;

/** Various hooks for ResourceBundle. */
public class ResourceBundleClassVisitor extends ClassAdapter implements Opcodes {

  public ResourceBundleClassVisitor(final ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc,
      final String signature, final String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("loadBundle") && "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)Ljava/lang/Object;".equals(desc)) {
      return new LoadBundleMethodVisitor(mv);
    } else if (name.equals("handleGetBundle") && "(Ljava/lang/String;Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/util/ResourceBundle;".equals(desc)) {
      return new HandleGetBundleMethodVisitor(mv);
    }
    return mv;
  }

}
