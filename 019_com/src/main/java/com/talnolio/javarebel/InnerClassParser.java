/*
 * Turns class bytes into a MemberRef built from a ClassSignatureVisitor's digest, a supertype and
 * the class name. It also supplies the masking and MD5 helpers that the signature visitors share.
 */
package com.talnolio.javarebel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InnerClassParser {

  public static MemberRef parse(byte[] bytes, ReloadModule context) {
    ClassFileReader reader = new ClassFileReader(bytes);
    ClassSignatureVisitor visitor = new ClassSignatureVisitor(bytes, context);
    try {
      reader.accept(visitor, 6);
    } catch (Exception e) {
      RebelLogger.getInstance("InnerClass").info("Error while parsing inner class", e);
      // A class the reader cannot process yields null rather than an exception, logged at info
      // level.
      return null;
    }

    String superName = visitor.getSuperName();
    // For an anonymous class such as new Runnable() { } the superclass is java/lang/Object, so the
    // first interface is used instead; with no interfaces, Object is kept.
    if (RuntimeNames.OBJECT_CLASS.equals(superName)) {
      // Local anonymous classes implementing interface
      String[] interfaces = visitor.getInterfaces();
      if(interfaces.length > 0) superName = interfaces[0];
    }

    return new MemberRef(visitor.getSignature(), superName, visitor.getName());
  }

  // replaces anonymous class indexes such as $1 with #X
  static String maskAnonymousIndexes(String name) {
        // Every $ followed by digits is replaced, not only a trailing one: a/Outer$1$Inner becomes
        // a/Outer#X$Inner and access$000 becomes access#X.
        return name.replaceAll("\\$\\d+", "#X");
    }
    
  static String md5Digest(StringBuilder signature) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      // Encodes with the platform default charset; a missing MD5 provider is printed and yields an
      // empty result instead of an exception.
      digest.update(signature.toString().getBytes());
      return RebelFileUtil.toHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return "";
    }
  }
}
