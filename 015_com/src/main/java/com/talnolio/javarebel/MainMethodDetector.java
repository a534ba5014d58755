/*
 * Class visitor that throws MainFoundException at the first public static main(String[]) it meets.
 * MainAwareTransformer.hasMainMethod catches it, so the scan stops early; reaching the end of the
 * class means no match.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

final class MainMethodDetector extends BaseClassVisitor {

  MainMethodDetector(ClassBuilder classWriter) {
    super(classWriter);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exc) {
    if ("main".equals(name) && "([Ljava/lang/String;)V".equals(desc) && Modifier.isStatic(access) && Modifier.isPublic(access)) {

      throw new MainFoundException();
    }
    return super.visitMethod(access, name, desc, signature, exc);
  }

}
