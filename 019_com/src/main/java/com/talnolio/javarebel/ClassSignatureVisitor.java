/*
 * Reduces a class to an MD5 hex digest. It appends the version, access flags, names, superclass,
 * interfaces, field declarations and method declarations, plus the method bodies that the returned
 * method visitors write into the same StringBuilder, and getSignature hashes the text.
 * Anonymous-class indexes are masked first, so classes that differ only in $1 versus $2 numbering
 * digest alike. The visited name, superclass and interfaces are kept for InnerClassParser.parse to
 * read once the reader has finished.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

/**
 * Builds an MD5 signature of a class's header, fields and methods.
 */
class ClassSignatureVisitor extends ClassAdapter {

  private final StringBuilder signature;

  private final ReloadModule context;
  private String name;
  private String superName;
  private String[] interfaces;

  public ClassSignatureVisitor(byte[] bytes, ReloadModule context) {
    super(null);
    // The class file length is only an initial capacity; the builder grows as needed.
    signature = new StringBuilder(bytes.length);
    this.context = context;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    this.signature.append(version).append(access).append(InnerClassParser.maskAnonymousIndexes(name))
        .append(InnerClassParser.maskAnonymousIndexes(superName));
    for (String iface : interfaces) {
      this.signature.append(InnerClassParser.maskAnonymousIndexes(iface));
    }

    this.name = name;
    this.superName = superName;
    // Copied, so the stored array is separate from the one passed in.
    this.interfaces = Arrays.copyOf(interfaces, interfaces.length);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    this.signature.append(access).append(InnerClassParser.maskAnonymousIndexes(name)).append(
        InnerClassParser.maskAnonymousIndexes(desc));
    // Synthetic access$ methods go to LoggingClassRewriter and all other methods go to
    // SignatureMethodVisitor2. Both append into the shared signature.
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // 4096: synthetic
    if (name.startsWith("access$") && AccessFlags.hasFlag(access, 4096)) {
      return new LoggingClassRewriter(mv, this.name, name, context, this.signature);
    } else {
      return new SignatureMethodVisitor2(mv, this.name, null, context, this.signature);
    }
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    this.signature.append(access).append(InnerClassParser.maskAnonymousIndexes(name)).append(
        InnerClassParser.maskAnonymousIndexes(desc));
    return super.visitField(access, name, desc, signature, value);
  }

  /**
   * Hashes whatever has been appended so far, so call it only after the reader has visited the
   * whole class.
   */
  public String getSignature() {
    return InnerClassParser.md5Digest(signature);
  }

  public String getSuperName() {
    return superName;
  }

  public String getName() {
    return name;
  }
  
  public String[] getInterfaces() {
    return interfaces;
  }
}
