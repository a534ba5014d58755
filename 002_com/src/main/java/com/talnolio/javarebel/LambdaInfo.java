/*
 * Holds what is known about one lambda call site, from its enclosing method and line to its
 * implementation handle and types, plus the runtime classes and accessors attached to it later.
 * Fields set at construction do not change, while the implementation classes and the volatile
 * method and handle fields are filled in after creation, possibly from other threads.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import com.talnolio.jrebelbase.MethodAccessor2;

public class LambdaInfo {

  final String enclosingMethod;
  final String enclosingMethodDesc;
  final int lineNumber;
  public final String samMethodName;
  public final String invokedTypeDesc;
  final TypeDescriptor invokedType;
  public final TypeDescriptor samMethodType;
  final Handle originalImplMethod;
  public final Handle implMethod;
  public final TypeDescriptor instantiatedMethodType;
  Collection<Class<?>> implementationClasses;
  /**
   * volatile, so a value set on one thread is seen by other threads without locking.
   */
  public volatile Method lambdaMethod;
  public final TypeDescriptor[] markers;
  public final TypeDescriptor[] bridges;

  public volatile MethodAccessor2 lambdaHandle;

  final LambdaTable owner;

  LambdaInfo(LambdaTable info, String enclosingMethod, String enclosingMethodDesc, int lineNumber, String samMethodName, String invokedType, TypeDescriptor samMethodType, Handle originalImplMethod, Handle implMethod, TypeDescriptor instantiatedMethodType, TypeDescriptor[] markers, TypeDescriptor[] bridges) {
    this.owner = info;
    this.implementationClasses = new ArrayList<Class<?>>();
    // An enclosing method named "_jr$$rebel_clinit" is recorded as "<clinit>", and every other
    // name is kept.
    this.enclosingMethod = "_jr$$rebel_clinit".equals(enclosingMethod)
            ? "<clinit>"
            : enclosingMethod;
    this.enclosingMethodDesc = enclosingMethodDesc;
    this.lineNumber = lineNumber;
    this.samMethodName = samMethodName;
    this.invokedTypeDesc = invokedType;
    // The descriptor is kept both as given and in parsed form.
    this.invokedType = TypeDescriptor.getType(invokedType);
    this.samMethodType = samMethodType;
    this.implMethod = implMethod;
    this.originalImplMethod = originalImplMethod;
    this.instantiatedMethodType = instantiatedMethodType;
    this.markers = markers;
    this.bridges = bridges;
  }

  ClassChange getOwnerInfo() {
    // The owning table's owner is the class this lambda belongs to.
    return owner.owner;
  }

  public Class<?> getImplementationClass() {
    // All access to the list locks on the list itself.
    synchronized (implementationClasses) {
      if (implementationClasses.size() == 0) {
        return null;
      }
      // This returns the first class added, or null before any has been added.
      return implementationClasses.iterator().next();
    }
  }

  public void addImplementationClass(Class<?> cl) {
    synchronized (implementationClasses) {
      implementationClasses.add(cl);
    }
  }

  @Override
  public String toString() {
    return "Info{" +
            "enclosingMethod='" + enclosingMethod + '\'' +
            ",\n\t enclosingMethodDesc='" + enclosingMethodDesc + '\'' +
            ",\n\t lineNumber=" + lineNumber +
            ",\n\t samMethodName='" + samMethodName + '\'' +
            ",\n\t invokedTypeDesc='" + invokedTypeDesc + '\'' +
            ",\n\t samMethodType=" + samMethodType +
            ",\n\t implMethod=" + implMethod +
            ",\n\t originalImplMethod=" + originalImplMethod +
            ",\n\t instantiatedMethodType=" + instantiatedMethodType +
            ",\n\t implementationClasses=" + implementationClasses +
            ",\n\t lambdaMethod=" + lambdaMethod +
            ",\n\t markers=" + Arrays.toString(markers) +
            ",\n\t bridges=" + Arrays.toString(bridges) +
            '}';
  }
}
