/*
 * Turns raw class bytes into an int hash by running a ClassFileReader over them, with a
 * HashingClassStructureVisitor behind an InnerClassVisitor.
 */
package com.talnolio.javarebel;

public class ClassHashCalculator {

  @SuppressWarnings("WeakerAccess")
  public static int computeClassHash(byte[] classBytes) {
    ClassReader reader = new ClassFileReader(classBytes);
    HashingClassStructureVisitor hasher = new HashingClassStructureVisitor();
    reader.accept(new InnerClassVisitor(hasher), 0);
    return hasher.getHash();
  }
}
