/*
 * Holds what one class-file walk learned about a class: a content hash, the super name, a list
 * filled with constructor descriptors, outer-class info, inner class names, a source name and an
 * analyzed flag. SignatureBuilderVisitor.createClassInfo fills it after a walk. copyFrom moves one
 * instance's data onto another and renames inner class names to this instance's name along the
 * way.
 */
package com.talnolio.javarebel;

import java.util.List;

public class CachedClassInfo{

  private String hash;
  private String superName;
  private String name;
  private String outerClassInfo;
  private List<String> methodNames;
  private List<String> innerClassNames;
  private String sourceName;
  private boolean analyzed = false;
  /**
   * Derived once from the constructor's name argument; a later setName doesn't update it.
   */
  private final String normalizedName;


  public CachedClassInfo(String hash,String superName,String name){
    this.hash = hash;
    this.superName = superName;
    this.name = name;
    this.normalizedName = ClassUtil.innerSuffix(name);
  }

  public String getHash(){
    return hash;
  }

  public void setHash(String hash){
    this.hash = hash;
  }

  public String getSuperName(){
    return superName;
  }

  public void setSuperName(String superName){
    this.superName = superName;
  }

  public String getName(){
    return name;
  }

  public String getNormalizedName(){
    return normalizedName;
  }

  public boolean hasNormalizedName(){
    return this.normalizedName.length() > 0;
  }

  public void setName(String name){
    this.name = name;
  }

  public void setOuterClassInfo(String outerClassInfo){
    this.outerClassInfo = outerClassInfo;
  }

  public String getOuterClassInfo(){
    // StringUtils.defaultIfNull swaps an unset value for the empty string, so callers never get
    // null here.
    return StringUtils.defaultIfNull(outerClassInfo, "");
  }

  public void setMethodNames(List<String> methodNames){
    this.methodNames = methodNames;
  }

  public List<String> getMethodNames(){
    return methodNames;
  }

  public void setInnerClassNames(List<String> innerClassNames) {
    this.innerClassNames = innerClassNames;
  }

  public List<String> getInnerClassNames() {
    return innerClassNames;
  }

  public String getSourceName(){
    return sourceName;
  }

  public void setSourceName(String sourceName){
    this.sourceName = sourceName;
  }

  public int computeSourceHash(){
    return ClassUtil.innerClassIndex(this.sourceName);
  }

  public void markAnalyzed(){
    this.analyzed = true;
  }

  public boolean isAnalyzed(){
    return analyzed;
  }

  /**
   * Copies every field except name and normalizedName, and the method name list is shared by
   * reference rather than copied. Inner class names are rebuilt by replacing each occurrence of
   * other's name with this name: with other "a/B" and this "a/C", the entry "a/B$1" becomes
   * "a/C$1". Both innerClassNames lists must be non-null before the call. This list is cleared
   * first so that old entries don't mix with the copied ones.
   */
  public void copyFrom(CachedClassInfo other){
    setHash(other.getHash());
    setSuperName(other.getSuperName());
    setMethodNames(other.getMethodNames());
    setOuterClassInfo(other.getOuterClassInfo());
    this.innerClassNames.clear();
    for (String n : other.innerClassNames) {
      String innerClassName = n.replace(other.getName(), getName());
      this.innerClassNames.add(innerClassName);
    }
    setSourceName(other.getSourceName());
    this.analyzed = other.analyzed;
  }

}
