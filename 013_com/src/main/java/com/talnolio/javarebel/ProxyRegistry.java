/*
 * Keeps the bookkeeping for one proxied class: the generated proxy and accessor names, per-method
 * ProxyHolder entries keyed by name plus signature, name sets, and the original methods and
 * constructors. Lookups that need fresh data first load a class through the ClassInfoSource's
 * loader. They then rely on that load having stored the result here through setProxyClass,
 * setOriginalMethods or setOriginalConstructors, and throw IllegalStateException if nothing was
 * stored. regenerateNames picks new random names, which makes the cached proxy class stale on the
 * next lookup.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ProxyRegistry {

  private Set methodNames = new HashSet();

  private Set constructorNames = new HashSet();

  private Map originalConstructors;

  private Map originalMethods;

  private Map methodsByKey = new HashMap();

  private Set loadedNames = new HashSet();

  private Set ignoredNames = new HashSet();

  private Class proxyClass;

  private Random random = new Random();

  private int randomSuffix;

  private boolean generated;

  private String proxyName;

  private String superName;

  private String[] interfaces;

  private String proxyClassName;

  private String proxyClassPath;

  private String accessorName;

  private String accessorPath;

  private boolean frozen = false;

  public String[] getInterfaces() {
    return interfaces;
  }

  public String getSuperName() {
    return superName;
  }

  public void setInterfaces(String[] itws) {
    this.interfaces = itws;
  }

  public void setSuperName(String superName) {
    this.superName = superName;
  }

  public ProxyRegistry(String proxyName) {
    this.proxyName = proxyName;
    regenerateNames();
  }

  /**
   * Example: proxyName "a.B" and a suffix printing as "1f" give "a.B$$M$1f" with path "a/B$$M$1f"
   * and accessor "a.B$$A$1f"; both names share one suffix.
   */
  public void regenerateNames() {
    randomSuffix = random.nextInt();
    proxyClassName = proxyName + "$$M$" + getSuffixHex();
    proxyClassPath = proxyClassName.replace('.', '/');
    accessorName = proxyName + "$$A$" + getSuffixHex();
    accessorPath = accessorName.replace('.', '/');
  }

  public String getSuffixHex() {
    // toHexString is unsigned, so a negative suffix such as -1 prints as "ffffffff".
    return Integer.toHexString(randomSuffix);
  }

  public String getAccessorName() {
    return accessorName;
  }

  public String getAccessorPath() {
    return accessorPath;
  }

  public String getProxyClassName() {
    return proxyClassName;
  }

  public String getProxyClassPath() {
    return proxyClassPath;
  }

  public Set getMethodNames() {
    return methodNames;
  }

  public Set getConstructorNames() {
    return constructorNames;
  }

  public Set getLoadedNames() {
    return loadedNames;
  }

  public Set getIgnoredNames() {
    return ignoredNames;
  }

  public void clearMethods() {
    methodsByKey.clear();
  }

  public void addMethod(int access, String proxyName, String signature, String sourceName, String calleeClass) {
    // The key is name and descriptor joined, e.g. "run" + "()V" gives "run()V"; a second add with
    // the same key replaces the first holder.
    methodsByKey.put(sourceName + signature, new ProxyHolder(access, proxyName, signature, sourceName, calleeClass));
  }

  public synchronized ProxyHolder getMethod(ClassInfoSource cis, String sourceName, String signature) throws ClassNotFoundException {
    ensureUpToDate(cis);

    return (ProxyHolder) methodsByKey.get(sourceName + signature);
  }

  public Class getProxyClass(ClassInfoSource cis) throws ClassNotFoundException {
    ensureUpToDate(cis);

    return proxyClass;
  }

  public void setProxyClass(Class pc) {
    this.proxyClass = pc;
  }

  private void ensureUpToDate(ClassInfoSource cis) throws ClassNotFoundException {
    // Try to reset if the class is reloaded.
    if (proxyClass == null || !proxyClass.getName().equals(getProxyClassName())) {
      proxyClass = null;
      // The returned Class is ignored; proxyClass is only set again if loading calls setProxyClass
      // on this registry.
      cis.getClassLoader().loadClass(getProxyClassName());
    }
    if (proxyClass == null) {
      throw new IllegalStateException("Proxy '" + proxyName + "' is not up to date!");
    }
  }

  public boolean isGenerated() {
    return generated;
  }

  public void setGenerated(boolean generated) {
    this.generated = generated;
  }

  public synchronized Object newInstance2(ClassLoader cl) throws Throwable {
    try {
      Class cst = cl.loadClass(this.accessorName);
      // A null parameter array selects the no-argument constructor.
      Constructor cc = cst.getDeclaredConstructor((Class[]) null);
      Object inst = cc.newInstance((Object[]) null);

      return inst;
    } catch (InvocationTargetException e) {
      // Unwrapping makes the accessor constructor's own exception reach the caller instead of the
      // reflective wrapper.
      throw e.getTargetException();
    }

  }

  public Map getOriginalMethods(ClassInfoSource cis) {
    ensureLoaded(cis);
    if (originalMethods == null) {
      throw new IllegalStateException("Proxy '" + proxyName + "' original methods are not up to date!");
    }

    return originalMethods;
  }

  private void ensureLoaded(ClassInfoSource cis) {
    try {
      // Loading the original class gives it the chance to call the setters; a missing class
      // becomes an unchecked RuntimeException.
      cis.getClassLoader().loadClass(proxyName);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public void setOriginalMethods(Map originalMethods) {
    // A copy is stored behind an unmodifiable view, so later changes to the caller's map are not
    // seen and callers of the getter cannot change it.
    this.originalMethods = Collections.unmodifiableMap(new HashMap(originalMethods));
  }

  public void setOriginalConstructors(Map originalConstructors) {
    this.originalConstructors = Collections.unmodifiableMap(new HashMap(originalConstructors));
  }

  public Map getOriginalConstructors(ClassInfoSource cis) {
    ensureLoaded(cis);
    if (originalConstructors == null) {
      throw new IllegalStateException("Proxy '" + proxyName + "' original constructors are not up to date!");
    }

    return originalConstructors;
  }

  public boolean isFrozen() {
    return frozen;
  }

  public void setFrozen(boolean frozen) {
    this.frozen = frozen;
  }
}
