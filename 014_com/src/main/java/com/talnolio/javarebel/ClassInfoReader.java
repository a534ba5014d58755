/*
 * Turns the bytes of an inner class into a ClassInfo4 by running them through a
 * SignatureCollector, optionally wrapped in a ClassInfoVisitor that also yields a LambdaRegistry.
 * It also holds the two helpers that the fingerprinting code shares: name normalization and MD5
 * hex hashing.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ClassInfoReader {

  public static ClassInfo4 parseInnerClass(byte[] bytes, String name, VersionedRemapper context, boolean readInfo) {
    ClassReader cr = new ClassReader(bytes);
    SignatureCollector sc = new SignatureCollector(null, context);
    LambdaRegistry descriptor = null;
    try {
      // With readInfo, the ClassInfoVisitor sits in front of the collector and its LambdaRegistry
      // becomes the ClassInfo4 owner; otherwise the owner stays null.
      if (readInfo) {
        ClassInfoVisitor cv = new ClassInfoVisitor(sc, name, context.getClassLoaderContext());
        cr.accept(cv, 4);
        descriptor = cv.getClassInfo();
      } else {
        cr.accept(sc, 4);
      }
    } catch (Exception e) {
      // skip inner classes that cannot be parsed
      CoreLogger.getInstance("InnerClass").info("Error while parsing inner class", e);
      return null;
    }
    String superClassName = sc.getSuperName();
    // For a class extending Object, the first interface is used as the super name, so an anonymous
    // Runnable gets java/lang/Runnable.
    if (ClassNameConstants.objectName.equals(superClassName)) {
      String[] interfaces = sc.getInterfaces();
      if (interfaces.length > 0) {
        superClassName = interfaces[0];
      }
    }
    ClassInfo4 classInfo = new ClassInfo4(sc.getSignature(), superClassName, sc.getClassName(),
            descriptor);
    classInfo.setDescriptor(sc.getFullDescriptor());
    classInfo.setAnnotations(sc.getAnnotationDescs());
    classInfo.setInnerClassNames(sc.getInnerClassNames());
    classInfo.setOwnerName(sc.getClassName());
    return classInfo;
  }

  /**
   * Example: Outer$1$Inner becomes Outer#X$Inner and lambda$run$0 becomes lambda$run#X, so
   * renumbered anonymous classes and synthetic members yield the same text.
   */
  static String normalizeInnerName(String s) {
    // replaces anonymous class numbers such as $1 with #X
    return s.replaceAll("\\$\\d+", "#X");
  }

  private static final BouncyCastleProvider bcProvider = new BouncyCastleProvider();

  static String md5Hex(StringBuilder sb) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5", bcProvider);
      // getBytes uses the platform default charset.
      md.update(sb.toString().getBytes());
      return HexDigestUtil.toHex(md.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
