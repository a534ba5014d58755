/*
 * Holds the fingerprint and structural facts gathered for one parsed class. These are its MD5
 * signature, chosen super name, descriptor, the list stored as annotations, inner class names and
 * the LambdaRegistry it belongs to. ClassInfoReader and SignatureCollector fill it through the
 * setters right after construction. copyFrom lets a new instance take over an older one's data
 * while keeping its own name and owner.
 */
package com.talnolio.javarebel;

import java.util.List;

public class ClassInfo4 {

  private String signature;

  private String superName;

  private String className;

  private String descriptor;

  private List<String> annotations;

  private List<String> innerClassNames;

  private String ownerName;

  private final LambdaRegistry owner;

  /**
   * Only ever goes from false to true; nothing here resets it, and copyFrom leaves it untouched.
   */
  private boolean resolved = false;

  public ClassInfo4(String signature, String superName, String name, LambdaRegistry owner) {
    this.signature = signature;
    this.superName = superName;
    this.className = name;
    this.owner = owner;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getSuperName() {
    return superName;
  }

  public void setSuperName(String superName) {
    this.superName = superName;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public void setDescriptor(String descriptor) {
    this.descriptor = descriptor;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public void setAnnotations(List<String> annotations) {
    this.annotations = annotations;
  }

  public List<String> getAnnotations() {
    return annotations;
  }

  public void setInnerClassNames(List<String> innerClassNames) {
    this.innerClassNames = innerClassNames;
  }

  public List<String> getInnerClassNames() {
    return innerClassNames;
  }

  public String getOwnerName() {
    return ownerName;
  }

  public void setOwnerName(String ownerName) {
    this.ownerName = ownerName;
  }

  public void markResolved() {
    this.resolved = true;
  }

  public boolean isResolved() {
    return resolved;
  }

  public LambdaRegistry getOwner() {
    return owner;
  }

  /**
   * Copies every field except className, owner and resolved. The setters store the given
   * references, so both instances then share the same annotation and inner class list objects.
   */
  public void copyFrom(ClassInfo4 oldClass) {
    this.setSignature(oldClass.getSignature());
    this.setSuperName(oldClass.getSuperName());
    this.setAnnotations(oldClass.getAnnotations());
    this.setDescriptor(oldClass.getDescriptor());
    this.setInnerClassNames(oldClass.getInnerClassNames());
    this.setOwnerName(oldClass.getOwnerName());
  }
}
