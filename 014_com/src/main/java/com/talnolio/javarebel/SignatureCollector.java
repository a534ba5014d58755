/*
 * Builds a text fingerprint of a class while it is visited, in visit order. The text covers the
 * header, every method and field signature, and each method's instructions, added through a
 * SignatureMethodVisitor that shares the same StringBuilder. getSignature hashes the text to MD5
 * hex, so it belongs after the visit ends. Along the way the class records its name, super name,
 * interfaces, constructor descriptors, enclosing method and inner classes without an outer name.
 * When an owner LambdaRegistry is set, visitEnd packs these facts into a ClassInfo4.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.List;

public class SignatureCollector extends ClassAdapter {

  private final StringBuilder signatureBuilder;

  private LambdaRegistry owner;

  private final VersionedRemapper context;

  private String className;

  private String superName;

  private String[] interfaces;

  private List<String> annotationDescs = new ArrayCollection<>();

  private String fullDescriptor;

  private List<String> innerClassNames = new ArrayCollection<>();

  public SignatureCollector(ClassVisitor classVisitor, VersionedRemapper context) {
    super(classVisitor);
    this.signatureBuilder = new StringBuilder();
    this.context = context;
  }

  public void visitOuterClass(String owner, String name, String desc) {
    // Example: enclosing method run with descriptor ()V gives run()V.
    this.fullDescriptor = name + desc;
    super.visitOuterClass(owner, name, desc);
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    // collect inner classes without an outer name (anonymous and local classes)
    if (name != null && outerName == null) {
      innerClassNames.add(name);
    }
    super.visitInnerClass(name, outerName, innerName, access);
  }

  public void visit(int version, int access, String name, String signature,
          String superName, String[] interfaces) {
    // Names pass through normalizeInnerName, so Foo$1 and Foo$2 contribute the same text.
    signatureBuilder.append(version).append(access).append(
            ClassInfoReader.normalizeInnerName(name)).append(
            ClassInfoReader.normalizeInnerName(superName));
    for (String anInterface : interfaces) {
      signatureBuilder.append(ClassInfoReader.normalizeInnerName(anInterface));
    }
    this.className = name;
    this.superName = superName;
    // The array is copied, so later changes to the caller's array do not affect getInterfaces.
    this.interfaces = Arrays.copyOf(interfaces, interfaces.length);
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
          String[] exceptions) {
    signatureBuilder.append(access).append(ClassInfoReader.normalizeInnerName(name)).append(
            ClassInfoReader.normalizeInnerName(desc));
    if (MethodNameUtil.isConstructor(name)) {
      // Only constructor descriptors are gathered here, for example (Ljava/lang/String;)V for a
      // constructor taking one String.
      annotationDescs.add(desc);
    }
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // The body visitor appends to this same builder, so a method's instructions follow its header
    // in the fingerprint.
    return new SignatureMethodVisitor(mv, signatureBuilder, context);
  }

  public FieldVisitor visitField(int access, String name, String desc, String signature,
          Object value) {
    // serial version uid fields are not part of the signature
    if (!desc.equals("J") || (!name.equals("serialVersionUID") && !name.equals("_jr$$SID"))) {
      signatureBuilder.append(access).append(ClassInfoReader.normalizeInnerName(name)).append(
              ClassInfoReader.normalizeInnerName(desc));
    }
    return super.visitField(access, name, desc, signature, value);
  }

  public void visitEnd() {
    if (owner != null) {
      String superName = getSuperName();
      if (superName.equals(ClassNameConstants.objectName) && interfaces.length > 0) {
        superName = interfaces[0];
      }
      String signature = getSignature();
      owner.setSignature(signature, superName);
      ClassInfo4 classInfo = new ClassInfo4(signature, superName, className, owner);
      classInfo.setDescriptor(getFullDescriptor());
      classInfo.setAnnotations(getAnnotationDescs());
      classInfo.setInnerClassNames(getInnerClassNames());
      classInfo.setOwnerName(getClassName());
      // The ClassInfo4 is stored only when MethodNameUtil.hasMagicSuffix holds for the class name,
      // under the owner's name in slash form. Otherwise only the owner's signature is updated.
      if (MethodNameUtil.hasMagicSuffix(className)) {
        context.getClassLoaderContext().addDependencyEntry(owner.getName().replace('.', '/'), classInfo);
      }
    }
    super.visitEnd();
  }

  public String getSignature() {
    // Each call hashes the whole builder again; the builder is never cleared.
    return ClassInfoReader.md5Hex(signatureBuilder);
  }

  public String getSuperName() {
    return superName;
  }

  public String getClassName() {
    return className;
  }

  public String[] getInterfaces() {
    return interfaces;
  }

  public void setOwner(LambdaRegistry classInfo) {
    this.owner = classInfo;
  }

  public List<String> getAnnotationDescs() {
    return annotationDescs;
  }

  public String getFullDescriptor() {
    return fullDescriptor;
  }

  public List<String> getInnerClassNames() {
    return innerClassNames;
  }
}
