/*
 * Keeps the state for one proxied class. It holds the original name and the method and accessor
 * proxy names, both built from one random id. It also keeps sets of class, field, method and
 * constructor names handed out for callers to fill, method infos keyed by name plus descriptor,
 * and read-only copies of the original methods and constructors. Loaded-class and method-info
 * lookups first have the runtime's class loader load the method proxy name and throw if
 * loadedClass is still null. The original method and constructor maps are read the same way, after
 * loading the original name.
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

/**
 * ProxyInfo holds the information about a proxied class: the generated proxy
 * names, the member name sets and the method infos.
 */
public final class ProxyInfo {

  /**
   * Returned as is by the getters, so callers add to these sets directly.
   */
  private Set classNames = new HashSet();

  private Set fieldNames = new HashSet();

  private Map methodInfos = new HashMap();

  private Set methodNames = new HashSet();

  private Set constructorNames = new HashSet();

  private Class loadedClass;

  private int uniqueId;

  private String accessorProxyName;

  private String accessorProxyPath;

  private String methodProxyName;

  private String methodProxyPath;

  private String proxyName;

  /**
   * Only kept for callers; no logic in this class reads it.
   */
  private boolean upToDate;

  private String[] interfaces;

  private String superName;

  private Random random = new Random();

  private Map originalConstructors;

  private Map originalMethods;

  private boolean verified = false;

  public ProxyInfo(String origClassName) {
    proxyName = origClassName;
    initNames();
  }

  public String[] getInterfaces() {
    return interfaces;
  }

  public String getSuperName() {
    return superName;
  }

  public void setInterfaces(String[] interfaces) {
    this.interfaces = interfaces;
  }

  public void setSuperName(String superName) {
    this.superName = superName;
  }

  /**
   * Draws a new id on each call, renaming both proxies at once; toHexString is unsigned, so proxy
   * name a.B with id 255 gives a.B$$M$ff and path a/B$$M$ff, and id -1 gives suffix ffffffff.
   */
  public void initNames() {
    uniqueId = random.nextInt();
    methodProxyName = proxyName + "$$M$" + Integer.toHexString( uniqueId );
    methodProxyPath = methodProxyName.replace( '.', '/' );
    accessorProxyName = proxyName + "$$A$" + Integer.toHexString( uniqueId );
    accessorProxyPath = accessorProxyName.replace( '.', '/' );
  }

  public String getAccessorProxyName() {
    return accessorProxyName;
  }

  public String getAccessorProxyPath() {
    return accessorProxyPath;
  }

  public String getMethodProxyName() {
    return methodProxyName;
  }

  public String getMethodProxyPath() {
    return methodProxyPath;
  }

  public Set getClassNames() {
    return classNames;
  }

  public Set getFieldNames() {
    return fieldNames;
  }

  public Set getMethodNames() {
    return methodNames;
  }

  public Set getConstructorNames() {
    return constructorNames;
  }

  public void clearMethodInfos() {
    methodInfos.clear();
  }

  public void addMethodInfo(int access, String name, String desc, String signature, String superName) {
    // Keyed by name followed by desc, as getMethodInfo looks it up; a repeated key replaces the
    // earlier entry.
    methodInfos.put( name + desc, new MemberHolder( access, name, desc, signature, superName ) );
  }

  /**
   * The signature must be in the same descriptor form used as desc in addMethodInfo, as the key is
   * the plain concatenation; an unknown key gives null.
   */
  public synchronized MemberHolder getMethodInfo(RebelRuntime runtime, String name, String signature) throws ClassNotFoundException {
    ensureClassUpToDate( runtime );
    return (MemberHolder)methodInfos.get( name + signature );
  }

  public Class getLoadedClass(RebelRuntime runtime) throws ClassNotFoundException {
    ensureClassUpToDate( runtime );
    return loadedClass;
  }

  public void setLoadedClass(Class newLoadedClass) {
    loadedClass = newLoadedClass;
  }

  private void ensureClassUpToDate(RebelRuntime runtime) throws ClassNotFoundException {
    // A class whose name differs from the current method proxy name, as after initNames, counts as
    // stale and is dropped before reloading.
    if( loadedClass == null || !loadedClass.getName().equals( methodProxyName ) ) {
      loadedClass = null;
      runtime.getClassLoader().loadClass( methodProxyName );
    }

    // The result of loadClass is not kept, so this only passes if setLoadedClass ran during that
    // load.
    if( loadedClass == null ) {
      throw new IllegalStateException( "Proxy '" + proxyName + "' is not up to date!" );
    }
  }

  public boolean isUpToDate() {
    return upToDate;
  }

  public void setUpToDate(boolean upToDate) {
    this.upToDate = upToDate;
  }

  /**
   * Loads the accessor proxy through the given loader and calls its no-argument declared
   * constructor; a constructor's exception is unwrapped from InvocationTargetException, and every
   * throwable, checked or not, leaves this method unchanged.
   */
  public synchronized Object newInstance2(ClassLoader cl) {
    try {
      try {
        Class clazz = cl.loadClass( accessorProxyName );
        Class[] EMPTY_CLASS_ARRAY = new Class[ 0 ];
        Constructor ctor = clazz.getDeclaredConstructor( EMPTY_CLASS_ARRAY );
        Object[] EMPTY_OBJECT_ARRAY = new Object[ 0 ];
        return ctor.newInstance( EMPTY_OBJECT_ARRAY );
      }
      catch( InvocationTargetException ex ) {
        throw ex.getTargetException();
      }
    }
    catch( Throwable t ) {
      // rethrow checked exceptions unchanged without declaring them
      throw rethrow( t );
    }
  }

  public Map getOriginalMethods(RebelRuntime runtime) {
    ensureProxyLoaded( runtime );

    if( originalMethods == null ) {
      throw new IllegalStateException( "Proxy '" + proxyName + "' original methods are not up to date!" );
    }
    return originalMethods;
  }

  private void ensureProxyLoaded(RebelRuntime runtime) {
    try {
      // The maps must be non-null once this load returns, or the getters throw.
      runtime.getClassLoader().loadClass( proxyName );
    }
    catch( ClassNotFoundException e ) {
      // A missing class surfaces as an unchecked RuntimeException wrapping the cause.
      throw new RuntimeException( e );
    }
  }

  public void setOriginalMethods(Map methods) {
    // Stored as a read-only copy, so later changes to the caller's map are not seen; a null map
    // throws NullPointerException.
    originalMethods = Collections.unmodifiableMap( new HashMap( methods ) );
  }

  public void setOriginalConstructors(Map constructors) {
    originalConstructors = Collections.unmodifiableMap( new HashMap( constructors ) );
  }

  public Map getOriginalConstructors(RebelRuntime runtime) {
    ensureProxyLoaded( runtime );

    if( originalConstructors == null ) {
      throw new IllegalStateException( "Proxy '" + proxyName + "' original constructors are not up to date!" );
    }
    return originalConstructors;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  /**
   * The cast to T is erased, so the checked throwable is rethrown without the compiler requiring a
   * declaration; the RuntimeException return type only lets callers write throw rethrow(t), since
   * no value is ever returned.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
