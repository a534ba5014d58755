package com.talnolio.javarebel;

/**
 * The path to a type argument, wildcard bound, array element or nested type within a type, as
 * given to the visitTypeAnnotation-family methods. It holds the class-file library's path that the
 * ClassReader read or that a ClassWriter writes back.
 */
public final class TypePath {

  final org.objectweb.asm.TypePath path;

  TypePath(org.objectweb.asm.TypePath path) {
    this.path = path;
  }

  static TypePath of(org.objectweb.asm.TypePath path) {
    return path == null ? null : new TypePath(path);
  }

  static org.objectweb.asm.TypePath unwrap(TypePath path) {
    return path == null ? null : path.path;
  }

  public String toString() {
    return path.toString();
  }
}
