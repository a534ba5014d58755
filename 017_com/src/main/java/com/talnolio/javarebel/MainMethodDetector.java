/*
 * Wraps the method visitor of a public static main(String[]) in a MainMethodInjector and records
 * the class name in a_3 for that injector to read later, so a_3 must run before a for the name to
 * be set.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class MainMethodDetector extends mB implements mR { 
  private String className;
  
  public MainMethodDetector(mD delegate) {
    super(delegate);
  }
  
  public void a_3(int version, int access, String name, String sig, String sigVariants, String[] interfaces) { 
    super.a_3(version, access, name, sig, sigVariants, interfaces);
    className = name;
  }
  
  public mP a(int access, String name, String desc, String sig, String[] ctx) { 
    mP delegate = super.a(access, name, desc, sig, ctx);
    // Name, descriptor and both the static and public flags must all match; any other method keeps
    // the plain delegate.
    boolean ok = name.equals("main") && desc.equals("([Ljava/lang/String;)V") && Modifier.isStatic(access) && Modifier.isPublic(access);  
    return ok ? new MainMethodInjector(this, delegate) : delegate; 
  }
  
  static String getClassName(MainMethodDetector adapter) {
    return adapter.className; 
  }
  
}
