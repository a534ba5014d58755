/*
 * Read-only description of the class whose bytecode is being rewritten, passed to every hook's
 * rewriteInstruction; ArrayHook and ClassHook query its name and class filter.
 */
package com.talnolio.javarebel;

public interface HookContext {
  public String getClassName();

  public boolean isInterfaceType();

  public int getClassVersion();

  public boolean isCached();

  public ClassLoader getClassLoader();

  public ClassVisitor getClassPath();

  public TypeCache getClassFilter();

  public boolean matchesMember(String name, String desc);

  public int getFlags();
}
