/*
 * Describes a class being transformed: its name, signature, superclass, version, access traits and
 * owner member table. An implementation counts as non-reloadable unless it overrides isReloadable.
 */
package com.talnolio.javarebel;

public interface ClassDescriptor4 {
  public String getClassName();
  
  public String getSignature();
  
  public MemberTable getOwnerInfo();
  
  default public boolean isReloadable() {
    return false;
  }
  
  public String getSuperName() ;
  
  public boolean isPublic();
  
  public int getClassVersion();

  public boolean isFinalClass();

  public boolean isEnumType();

  public boolean isInterfaceType();

  public boolean isAbstract();

  public boolean isBeforeReload() ;
  
  public boolean isCheckFinal();
}
