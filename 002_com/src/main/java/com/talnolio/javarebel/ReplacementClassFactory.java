/*
 * generateReplacementBytes writes a minimal public synthetic class that extends the versioned base
 * and has only a no-argument constructor. defineReplacement defines that class in a given loader,
 * updates the reload records for its name and records the class for isGenerated. Any failure is
 * logged with a dump of the bytes, and null is returned.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

import com.talnolio.reload.ReloadSupport;

public class ReplacementClassFactory {

  /**
   * A synchronized view, so additions in defineReplacement and lookups in isGenerated can come
   * from different threads.
   */
  private static final Set<Class<?>> generatedClasses = Collections.synchronizedSet(WeakUtil.<Class<?>> createWeakIdentityHashSet());

  /**
   * Defines a generated replacement class named {@code className} in the given loader.
   */
  public static Class<?> defineReplacement(String className, ClassLoader cl) {
    byte[] bytes = generateReplacementBytes(className);
    final Class<?> rc;
    try {
      rc = ClassDefiner.defineClass(cl, className, bytes);
      // The old reload record for the name is dropped before the new class is registered and
      // refreshed.
      ReloadSupport.forgetClass(cl, className);
      ReloadSupport.reloadClass(rc);
      ReloadSupport.refresh(rc, false);

      generatedClasses.add(rc);
      return rc;
    } catch (Throwable e) {
      final Logger2 log = Logger2.getLogger("ReplacementClassGenerator");
      log.error("Failed generating replacement class for {} in {} with {}", className, MiscUtil.identityToString(cl), e);
      log.dumpClassInternal(className, bytes);
    }
    // Reached only after a failure, which the catch block has already logged along with the class
    // bytes.
    return null;
  }

  public static boolean isGenerated(Class<?> clazz) {
    return generatedClasses.contains(clazz);
  }

  public static byte[] generateReplacementBytes(String className) {
    final String name = className.replace('.', '/');
    final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    // Class file version 49. Access 4097 is public plus synthetic, with VersionedBase as
    // superclass.
    cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, name, null, ClassSetHolder.VERSIONED_BASE_NAME, null);

    if (ClassNames.isInnerClassName(className)) {
      final String outerName = ClassNames.outerClassName(className).replace('.', '/');
      cw.visitInnerClass(name, outerName, null, Opcodes.ACC_PUBLIC);
    }

    final MethodVisitor constructor = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
    constructor.visitCode();
    ClassReadUtil.readWith(constructor, 50001);
    constructor.visitVarInsn(Opcodes.ALOAD, 0);
    constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, ClassSetHolder.VERSIONED_BASE_NAME, "<init>", "()V", false);
    constructor.visitInsn(Opcodes.RETURN);
    // Max stack and max locals are both one: the ALOAD of this in slot 0 is the only stack use.
    constructor.visitMaxs(1, 1);
    constructor.visitEnd();

    cw.visitEnd();
    return cw.toByteArray();
  }
}
