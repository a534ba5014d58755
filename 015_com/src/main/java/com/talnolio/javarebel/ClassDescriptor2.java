/*
 * Mutable holder for a scanned class's summary, filled in by ClassBytesHelper.parseClass and
 * SignatureCollector. It holds a hash-valued name, a super name, the original internal name,
 * enclosing-method text, two string lists and a changed flag. Only packageName is fixed at
 * construction; every other field can be reset through its setter or through copyFrom.
 */
package com.talnolio.javarebel;

import java.util.List;

public class ClassDescriptor2 {

  private String name;

  private String superName;

  private String originalName;

  private String outerName;

  private List<String> interfaces;

  private List<String> innerClassNames;

  private String signature;

  private boolean changed = false;

  private final String packageName;

  public ClassDescriptor2(String name, String superName, String originalName) {
    this.name = name;
    this.superName = superName;
    this.originalName = originalName;
    // Computed once from the constructor's originalName; a later setOriginalName does not
    // recompute it.
    this.packageName = ClassNames.innerClassSuffix(originalName);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSuperName() {
    return superName;
  }

  public void setSuperName(String superName) {
    this.superName = superName;
  }

  public String getOriginalName() {
    return originalName;
  }

  public String getPackageName() {
    return packageName;
  }

  public boolean hasPackage() {
    // True only when the value derived at construction is non-empty.
    return !packageName.isEmpty();
  }

  public void setOriginalName(String originalName) {
    this.originalName = originalName;
  }

  public void setOuterName(String outerName) {
    this.outerName = outerName;
  }

  public String getOuterName() {
    // A null outer name reads back as the empty string.
    return StringUtils.defaultIfNull(outerName, "");
  }

  public void setInterfaces(List<String> interfaces) {
    this.interfaces = interfaces;
  }

  public List<String> getInterfaces() {
    return interfaces;
  }

  public int getAccess() {
    // Derived from the signature field on each call, so the result follows setSignature.
    return ClassNames.innerClassIndex(signature);
  }

  public void markChanged() {
    this.changed = true;
  }

  public void setInnerClassNames(List <String> innerClassNames) {
    this.innerClassNames = innerClassNames;
  }

  public List<String> getInnerClassNames() {
    return innerClassNames;
  }

  public boolean isChanged() {
    return this.changed;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public void copyFrom(ClassDescriptor2 cd) {
    // Copies the structure fields by reference. originalName, packageName and the changed flag
    // keep their current values.
    setName(cd.getName());
    setSuperName(cd.getSuperName());
    setInterfaces(cd.getInterfaces());
    setOuterName(cd.getOuterName());
    setInnerClassNames(cd.getInnerClassNames());
    setSignature(cd.getSignature());
  }

}
