/*
 * Holds the name and MethodInfo2 data of one class, set together by setClass, plus a growing
 * InsnList of Instruction listeners; dispatchEvents only empties that list, and none of the
 * listeners is invoked.
 */
package com.talnolio.javarebel;

public class ClassContext {

  private final InsnList listeners;
  private String className;
  private MethodInfo2 classData;

  public ClassContext() {
    listeners = new InsnList();
  }

  public void addListener(Instruction e) {
    listeners.add(e);
  }

  public InsnList getListeners() {
    return listeners;
  }

  void dispatchEvents() {
    listeners.clear();
  }

  public String getClassName() {
    return className;
  }

  public MethodInfo2 getClassData() {
    return classData;
  }

  /**
   * Both values are replaced together, so the name and data always come from the same call.
   */
  public void setClass(String className, MethodInfo2 classData) {
    this.className = className;
    this.classData = classData;
  }

  public int getListenerCount() {
    return listeners.size();
  }

}
