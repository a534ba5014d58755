/*
 * Builds a structural fingerprint of a class while it is visited. The header, field and method
 * declarations, and through SignatureMethodVisitor every instruction, are appended to one shared
 * StringBuilder with anonymous class numbers normalised, then hashed with MD5. It also keeps the
 * class name, super name, interfaces, constructor descriptors, enclosing-method text and inner
 * class entries that have no outer name, for ClassBytesHelper.parseClass. The hash is only
 * complete after visitEnd, and when metadata is set, visitEnd also stores the hash and builds a
 * descriptor.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.List;

public class SignatureCollector extends ClassAdapter {
  private final StringBuilder buffer;
  private ClassMetadata metadata;
  private final VersionRemapper classPath;
  private String name;
  private String superName;
  private String[] interfaces;
  /**
   * Holds constructor descriptors in visit order; parseClass stores them as the descriptor's
   * interfaces.
   */
  private List<String> names = new CopiedList<String>();
  private String signature;
  private List<String> innerClassNames = new CopiedList<String>();

  public SignatureCollector(ClassVisitor cls, VersionRemapper classPath, ClassMetadata metadata) {
    super(cls);
    this.buffer = new StringBuilder();
    this.classPath = classPath;
    this.metadata = metadata;
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    if (name != null) {
      // Stays null unless visitOuterClass is called; a call with a null method name leaves the
      // empty string.
      signature = name + desc;
    } else {
      signature = "";
    }
    super.visitOuterClass(owner, name, desc);
  }

  @Override
  public void visitInnerClass(String name, String outerName, String simpleName, int access) {
    if (name != null && outerName == null) innerClassNames.add(name);
    super.visitInnerClass(name, outerName, simpleName, access);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // Values are appended without separators, so version 52 with access 33 contributes 5233 before
    // the names.
    buffer.append(version)
          .append(access)
          .append(ClassBytesHelper.normalizeAnonymousNames(name))
          .append(ClassBytesHelper.normalizeAnonymousNames(superName));
    for (String iface : interfaces) {
      buffer.append(ClassBytesHelper.normalizeAnonymousNames(iface));
    }
    this.name = name;
    this.superName = superName;
    // A copy is kept so that later changes to the caller's array do not alter the stored
    // interfaces.
    this.interfaces = Arrays.copyOf(interfaces, interfaces.length);
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    buffer.append(access)
          .append(ClassBytesHelper.normalizeAnonymousNames(name))
          .append(ClassBytesHelper.normalizeAnonymousNames(desc));
    if (MethodNames.isConstructor(name)) {
      // Constructor descriptors are collected as well as hashed.
      names.add(desc);
    }
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // The method visitor shares this buffer, so instruction data lands in the same fingerprint
    // right after the declaration.
    return new SignatureMethodVisitor(mv, buffer, classPath);
  }



  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    // A long field named serialVersionUID or _jr$$SID is left out, so changing only such an ID
    // does not change the hash; every other field is hashed.
    if (!desc.equals("J") || !(name.equals("serialVersionUID") || name.equals("_jr$$SID"))) {
      buffer.append(access).append(ClassBytesHelper.normalizeAnonymousNames(name)).append(ClassBytesHelper.normalizeAnonymousNames(desc));
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public void visitEnd() {
    if (metadata != null) {
      String nearestInterface = getSuperName();
      // As in parseClass, a class extending Object reports its first interface, if any, as the
      // nearest super name.
      if (nearestInterface.equals(KnownNames.OBJECT_INTERNAL) && interfaces.length > 0) {
        nearestInterface = interfaces[0];
      }
      String signatureHash = getSignature();
      metadata.setSignature(signatureHash, nearestInterface);

      ClassDescriptor2 cd = new ClassDescriptor2(signatureHash, nearestInterface, name);
      cd.setOuterName(getFieldSignature());
      cd.setInterfaces(getNames());
      cd.setInnerClassNames(getInnerClassNames());
      cd.setSignature(getName());

      if (MethodNames.hasMethodSuffix(name)) {
        // A class whose name carries a method suffix is registered as a dependency of its outer
        // class, with that name converted back to slash form.
        classPath.getClassResolver().addDependency(metadata.getOuterClassName().replace('.', '/'), cd);
      }
    }
    super.visitEnd();
  }

  public String getSignature() {
    // Each call digests the buffer's current contents, so a call made before visitEnd hashes a
    // partial class.
    return ClassBytesHelper.md5Hex(buffer);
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

  public void setClassMetadata(ClassMetadata cm) {
    this.metadata = cm;
  }

  public List<String> getNames() {
    return names;
  }

  public String getFieldSignature() {
    return signature;
  }

  public List<String> getInnerClassNames() {
    return innerClassNames;
  }
}
