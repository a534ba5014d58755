/*
 * Resolves members on behalf of one target class and memoizes each answer in one of four HashMaps:
 * general methods keyed by MethodKey, and instance methods, static methods and constructors keyed
 * by MemberKey3. Every lookup is counted with TransPerfReporter, and a cache hit is counted a
 * second time as cached. Resolution itself, access checks and class loading go to
 * ReflectionMemberResolver, with targetClass passed as the requesting class.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

public class ReflectiveLookup {

  /**
   * Looked up once when the class is initialised; null when the runtime has no
   * java.lang.invoke.MagicLambdaImpl, which makes every instance set lambdaUnsupported.
   */
  private static final Class magicLambdaClass = magicLambdaClassLookup();

  private static Class magicLambdaClassLookup() {
    try {
      return Class.forName("java.lang.invoke.MagicLambdaImpl");
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private final ClassLoaderProvider loader;

  private final Class targetClass;

  private final boolean lambdaUnsupported;

  public ReflectiveLookup(ClassLoaderProvider loader, Class targetClass) {
    this.loader = loader;
    this.targetClass = targetClass;
    // True unless targetClass is MagicLambdaImpl or a subtype of it; only static method resolution
    // uses it.
    lambdaUnsupported = magicLambdaClass == null || !magicLambdaClass.isAssignableFrom(targetClass);
  }

  public boolean isAccessible(int modifiers, Class memberClass, boolean checkArguments) {
    return ReflectionMemberResolver.isMemberAccessible(modifiers, targetClass, memberClass, checkArguments);
  }

  public Class loadClass(String name) throws ClassResolutionException {
    return ReflectionMemberResolver.loadClassByName(loader, name);
  }

  private Map methodCache = new HashMap();

  public ResolvedMember3 getMethod(Class cls, String name, String desc, boolean checkArgments) throws ClassResolutionException {
    TransPerfReporter.countLookup();
    MethodKey key = new MethodKey(cls, name, desc, checkArgments);
    ResolvedMember3 result = (ResolvedMember3) methodCache.get(key);
    // A null result is stored but reads back as a miss, so a member resolving to null is resolved
    // again on each call; if resolution throws ClassResolutionException nothing is stored.
    if (result == null) {
      // Resolved through resolveField with the caller's flag, which is also part of the key, so
      // both flag values are cached apart.
      result = ReflectionMemberResolver.resolveField(targetClass, cls, name, desc, checkArgments);
      methodCache.put(key, result);
    } else {
      TransPerfReporter.countLookupCached();
    }

    return result;
  }

  private Map instanceMethodCache = new HashMap();

  public ResolvedMember3 getInstanceMethod(Class cls, String name, String desc) throws ClassResolutionException {
    TransPerfReporter.countLookup();
    MemberKey3 key = new MemberKey3(cls, name, desc);
    ResolvedMember3 result = (ResolvedMember3) instanceMethodCache.get(key);
    if (result == null) {
      result = ReflectionMemberResolver.resolveVirtualMethod(targetClass, cls, name, desc);
      instanceMethodCache.put(key, result);
    } else {
      TransPerfReporter.countLookupCached();
    }
    return result;
  }

  private Map staticMethodCache = new HashMap();

  public ResolvedMember3 getStaticMethod(Class cls, String name, String desc) throws ClassResolutionException {
    TransPerfReporter.countLookup();
    MemberKey3 key = new MemberKey3(cls, name, desc);
    ResolvedMember3 result = (ResolvedMember3) staticMethodCache.get(key);
    if (result == null) {
      result = ReflectionMemberResolver.resolveStaticMethod(targetClass, cls, name, desc, lambdaUnsupported);
      staticMethodCache.put(key, result);
    } else {
      TransPerfReporter.countLookupCached();
    }

    return result;
  }

  private Map constructorCache = new HashMap();

  public ResolvedMember3 getConstructor(Class cls, String desc) throws ClassResolutionException {
    TransPerfReporter.countLookup();
    // Constructors are keyed under the JVM name <init> in their own map, so they never share
    // entries with methods.
    MemberKey3 key = new MemberKey3(cls, "<init>", desc);
    ResolvedMember3 result = (ResolvedMember3) constructorCache.get(key);
    if (result == null) {
      result = ReflectionMemberResolver.resolveConstructor(targetClass, cls, desc);
      constructorCache.put(key, result);
    } else {
      TransPerfReporter.countLookupCached();
    }

    return result;
  }

}
