/*
 * Resolves a class name by trying reference factories in a fixed order and returning the first
 * non-null one: lambda, plain resource, anonymous replacement, then fallback lookup.
 */
package com.talnolio.javarebel;

public class ClassResolver {
  static final RebelLogger coreLogger = RebelLogger.getInstance("Core");

  public static ResolvedClass resolve(ClassLoaderContext context, String name) {
    ResolvedClass resVal;

    resVal = resolveResource(context, name);
    if (resVal != null) {
      return resVal;
    }

    // Reached only when neither a lambda nor a direct resource matched.
    resVal = AnonymousClassRef.tryCreate(context, name);
    if (resVal != null) {
      return resVal;
    }

    resVal = FallbackClassRef.tryCreate(context, name);
    if (resVal != null) {
      return resVal;
    }

    return null;
  }

  public static ResolvedClass resolveResource(ClassLoaderContext context, String name) {
    ResolvedClass resVal;

    resVal = LambdaClassRef.tryCreate(context, name);
    if (resVal != null) {
      return resVal;
    }

    return ResourceClassRef.tryCreate(context, name);
  }

}
