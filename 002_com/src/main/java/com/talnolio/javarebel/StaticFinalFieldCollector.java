/*
 * Class-level visitor that gathers state for the MethodSplitter instances it creates. visit
 * records the class version and interface flag, and visitField collects the names of static final
 * fields. visitMethod hands each method, together with a reference to this collector, to a
 * splitter when wrapping is enabled. Because the split decision is made in visit, visit must run
 * before any visitMethod. Splitters read the internal name, the versions, the constant names and
 * the next visitor through the accessors below.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Records the static final fields of a class and wraps its methods in a
 * {@link MethodSplitter}, except for interfaces of class versions below 52.
 */
public class StaticFinalFieldCollector extends DelegatingClassVisitor {

  private final String          internalName;
  private final int             maxVersion;

  private final Set<String>     constantFields = new HashSet<String>();

  private int                   classVersion;
  /**
   * These defaults apply only until visit overwrites them.
   */
  private boolean               wrapMethods    = true;
  private boolean               interfaceType  = true;

  public StaticFinalFieldCollector(ClassVisitor cv, String internalName) {
    this(cv, internalName, 65535);
  }

  public StaticFinalFieldCollector(ClassVisitor cv, String internalName, int maxVersion) {
    super(cv);
    this.internalName = internalName;
    this.maxVersion = maxVersion;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // Example: an interface (0x200) with version 51 gives false, so its methods bypass splitting.
    // Version 52, or any non-interface, gives true.
    wrapMethods = (access & 0x200) == 0 || (version & 0xff) >= 52;
    classVersion = version;
    interfaceType = (access & 0x200) != 0;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if (Modifier.isStatic(access) && Modifier.isFinal(access)) {
      // remember static final fields
      constantFields.add(name);
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (wrapMethods) {
      return new MethodSplitter(this, access, name, desc, signature, exceptions);
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  String getInternalName() {
    return internalName;
  }

  int getMaxVersion() {
    return maxVersion;
  }

  int getClassVersion() {
    return classVersion;
  }

  boolean isInterface() {
    return interfaceType;
  }

  ClassVisitor getNextVisitor() {
    return cv;
  }

  Set<String> getConstantFields() {
    // A read-only view of the live set, so fields visited after a splitter was created still show
    // up through it.
    return Collections.unmodifiableSet(constantFields);
  }
}
