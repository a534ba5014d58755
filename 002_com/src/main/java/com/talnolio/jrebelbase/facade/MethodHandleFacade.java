/*
 * Stands in for MethodHandles.Lookup operations and handle invocation so that, after a reload,
 * handles bind to the current version of a class. Each entry point checks
 * ReloadState.beforeReload() and uses the plain Lookup behaviour while it holds. After a reload,
 * method lookups pass through resolveMethodHandle, which switches to the current class, converts
 * the method type and may remap the descriptor through MethodResolver and ClassRemapper. Field
 * lookups pass through resolveFieldHandle or unreflectField, which often return generated static
 * accessor methods instead of direct field handles and record the direct handle with
 * VmAccess.setOriginal. Non-constructor method handles are passed through
 * HookRegistry2.dispatchHandle.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.ClassRemapper;
import com.talnolio.javarebel.FieldAccessRewriter;
import com.talnolio.javarebel.HookRegistry2;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.jrebelbase.util.FieldRedirector;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadSupport;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

public class MethodHandleFacade {

  /**
   * Before a reload, or with a null handle or type, the target is returned untouched; otherwise it
   * is adapted to the call-site type.
   */
  public static MethodHandle preInvoke(MethodHandle target, MethodType callsite) {
    if (ReloadState.beforeReload() || target == null || callsite == null) {
      return target;
    }
    return MethodHandleBuilder.adaptArguments(target, callsite, true);
  }

  /**
   * Returns the caller's own array unchanged in the early-exit cases; only the converting path
   * allocates a new one.
   */
  public static Object[] preInvokeWithArguments(MethodHandle target, Object[] args) {
    if (ReloadState.beforeReload() || target == null || args == null) {
      return args;
    }
    MethodType type = target.type();
    // If the arity does not match, conversion is skipped and the arguments go on as given, leaving
    // any mismatch to the invocation itself.
    if (type.parameterCount() != args.length) {
      return args;
    }
    // A fresh array, so the caller's argument array is never modified.
    Object[] res = new Object[args.length];
    for (int i = 0; i < type.parameterCount(); i++) {
      Class<?> paramType = type.parameterType(i);
      // Primitive and Object parameters need no class mapping; every other reference argument is
      // converted to the declared parameter class.
      if (paramType.isPrimitive() || paramType == Object.class) {
        res[i] = args[i];
      } else {
        res[i] = ValueConverter.convertArgument(args[i], paramType);
      }
    }
    return res;
  }

  public static MethodHandle makeConvertingHandle(MethodHandle origin, MethodType type) {
    // Gated on VM boot instead of reload state, so the conversion applies even before any class
    // has been reloaded.
    if (!VmBooted.booted || origin == null || type == null) {
      return origin;
    }
    return MethodHandleBuilder.adaptReferenceArguments(origin, type);
  }

  public static MethodHandle findStatic(Lookup lookup, Class<?> refc, String name, MethodType type)
      throws NoSuchMethodException, IllegalAccessException {
    // Each find method differs only in its LookupKind; constructors use the name "<init>", and
    // only SPECIAL passes a special caller.
    return resolveMethodHandle(LookupKind.STATIC, lookup, refc, name, type, null);
  }

  public static MethodHandle findVirtual(Lookup lookup, Class<?> refc, String name, MethodType type)
      throws NoSuchMethodException, IllegalAccessException {
    return resolveMethodHandle(LookupKind.VIRTUAL, lookup, refc, name, type, null);
  }

  public static MethodHandle findConstructor(Lookup lookup, Class<?> refc, MethodType type)
      throws NoSuchMethodException, IllegalAccessException {
    return resolveMethodHandle(LookupKind.CONSTRUCTOR, lookup, refc, "<init>", type, null);
  }

  public static MethodHandle findSpecial(Lookup lookup, Class<?> refc, String name, MethodType type,
                                         Class<?> specialCaller)
      throws NoSuchMethodException, IllegalAccessException {
    return resolveMethodHandle(LookupKind.SPECIAL, lookup, refc, name, type, specialCaller);
  }

  public static MethodHandle findGetter(Lookup lookup, Class<?> refc, String name, Class<?> type)
      throws NoSuchFieldException, IllegalAccessException {
    return resolveFieldHandle(false, lookup, refc, name, type);
  }

  public static MethodHandle findSetter(Lookup lookup, Class<?> refc, String name, Class<?> type)
      throws NoSuchFieldException, IllegalAccessException {
    return resolveFieldHandle(true, lookup, refc, name, type);
  }

  public static MethodHandle findStaticGetter(Lookup lookup, Class<?> refc, String name, Class<?> type)
      throws NoSuchFieldException, IllegalAccessException {
    if (ReloadState.beforeReload()) {
      return lookup.findStaticGetter(refc, name, type);
    }
    // Static field handles skip resolveMethodHandle; FieldRedirector is given the matching Lookup
    // method to apply to whichever class it settles on.
    return FieldRedirector.createFieldHandle(Lookup::findStaticGetter, lookup, refc, name, type);
  }

  public static MethodHandle findStaticSetter(Lookup lookup, Class<?> refc, String name, Class<?> type)
      throws NoSuchFieldException, IllegalAccessException {
    if (ReloadState.beforeReload()) {
      return lookup.findStaticSetter(refc, name, type);
    }
    return FieldRedirector.createFieldHandle(Lookup::findStaticSetter, lookup, refc, name, type);
  }

  public static MethodHandle unreflect(Lookup lookup, Method method) throws IllegalAccessException {
    // After a reload, the lookup is widened and the method is swapped for its current version, and
    // that swapped method is the one wrapDirectHandle dispatches on.
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.toAccessibleLookup(lookup);
      method = ReloadReflection.getCurrentMethod(method);
    }
    return wrapDirectHandle(lookup.unreflect(method), method);
  }

  public static MethodHandle unreflectSpecial(Lookup lookup, Method method, Class<?> specialCaller)
      throws IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.toAccessibleLookup(lookup);
      method = ReloadReflection.getCurrentMethod(method);
      // The special caller is mapped against the lookup class, as in resolveMethodHandle.
      specialCaller = ValueConverter.convertClass(specialCaller, lookup.lookupClass());
    }
    return wrapDirectHandle(lookup.unreflectSpecial(method, specialCaller), method);
  }

  private static MethodHandle wrapDirectHandle(MethodHandle handle, Method method) {
    // The MethodType is rebuilt from the method's own return and parameter types, and the static
    // flag comes from its modifiers rather than from a lookup kind.
    return HookRegistry2.dispatchHandle(
        handle,
        method.getDeclaringClass(),
        method.getName(),
        MethodType.methodType(method.getReturnType(), method.getParameterTypes()),
        Modifier.isStatic(method.getModifiers())
    );
  }

  public static MethodHandle unreflectConstructor(Lookup lookup, Constructor<?> constructor)
      throws IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.toAccessibleLookup(lookup);
      constructor = ReloadReflection.getCurrentConstructor(constructor);
    }
    // Constructors are not passed through dispatchHandle, matching the CONSTRUCTOR case in
    // doFindMethodHandle.
    return lookup.unreflectConstructor(constructor);
  }

  public static MethodHandle unreflectGetter(Lookup lookup, Field field) throws IllegalAccessException {
    return unreflectField(false, lookup, field);
  }

  public static MethodHandle unreflectSetter(Lookup lookup, Field field) throws IllegalAccessException {
    return unreflectField(true, lookup, field);
  }

  private static MethodHandle resolveMethodHandle(
      LookupKind kind, Lookup lookup, Class<?> refc, String name, MethodType type, Class<?> specialCaller
  ) throws NoSuchMethodException, IllegalAccessException {
    // Null and array reference classes go straight to the Lookup, so a null reference class gets
    // the Lookup's own error.
    if (ReloadState.beforeReload() || refc == null || refc.isArray()) {
      return doFindMethodHandle(kind, lookup, refc, name, type, specialCaller);
    }
    // The order matters: the lookup is widened before convertClass reads its lookup class, and
    // refc becomes current before convertMethodType uses it.
    lookup = MethodHandleBuilder.toAccessibleLookup(lookup);
    refc = VersionFacade.getCurrentClass(refc);
    type = MethodHandleBuilder.convertMethodType(type, refc);
    specialCaller = ValueConverter.convertClass(specialCaller, lookup.lookupClass());
    Class<?> originRefc = VersionFacade.getOriginClass(refc);
    // Only for a reloaded version that differs from its origin; constructors keep the type
    // converted for the current class.
    if (originRefc != refc && kind != LookupKind.CONSTRUCTOR) {
      // Re-expressed against the origin class, so the descriptor matches what ClassChange records
      // for the method.
      MethodType unversionedType = MethodHandleBuilder.convertMethodType(type, originRefc);
      String unversionedDescriptor = unversionedType.toMethodDescriptorString();
      // MethodResolver finds which class in the hierarchy declares the method; an empty result has
      // a null target.
      ResolveResult result = MethodResolver.resolve(ClassChange.getClassInfo(refc), name, unversionedDescriptor);
      ClassChange target = result.getTarget();
      // With no declaring class found, or an owner whose loader has multiple versions, the
      // unversioned type is used as is.
      if (target != null && !target.getOwner().getLoader().hasMultipleVersions()) {
        ClassVersions versions = ClassVersions.resolve(refc, target);
        // The descriptor is remapped for the versions tied to the declaring class and parsed with
        // its reload cache's loader, so the versioned names resolve there.
        String versionedDescriptor = new ClassRemapper(target.getName(), target.getReloadCache(), versions)
            .mapMethodDesc(unversionedDescriptor);
        type = MethodType.fromMethodDescriptorString(versionedDescriptor, target.getReloadCache().getClassLoader());
      } else {
        type = unversionedType;
      }
    }
    return doFindMethodHandle(kind, lookup, refc, name, type, specialCaller);
  }

  private static MethodHandle doFindMethodHandle(
      LookupKind kind, Lookup lookup, Class<?> refc, String name, MethodType type, Class<?> specialCaller
  ) throws NoSuchMethodException, IllegalAccessException {
    MethodHandle res;
    switch (kind) {
      case CONSTRUCTOR:
        res = lookup.findConstructor(refc, type);
        break;
      case VIRTUAL:
        res = lookup.findVirtual(refc, name, type);
        break;
      case SPECIAL:
        res = lookup.findSpecial(refc, name, type, specialCaller);
        break;
      case STATIC:
      // Any kind not listed falls through to a static lookup.
      default:
        res = lookup.findStatic(refc, name, type);
        break;
    }
    // Only STATIC counts as static for dispatch; VIRTUAL and SPECIAL are instance calls, and
    // constructors are not dispatched.
    if (kind != LookupKind.CONSTRUCTOR) {
      res = HookRegistry2.dispatchHandle(res, refc, name, type, kind == LookupKind.STATIC);
    }
    return res;
  }

  private static MethodHandle resolveFieldHandle(
      boolean isSetter, Lookup lookup, Class<?> refc, String name, Class<?> type
  ) throws NoSuchFieldException, IllegalAccessException {
    // The field type is always taken in its origin form; later branches may swap it for a reloaded
    // class.
    Class<?> originType = VersionFacade.getOriginClass(type);
    // Classes outside any reload module get a plain field handle whose receiver parameter is
    // adapted, with the plain handle kept as the original.
    if (ReloadSupport.getModule(refc) == null) {
      MethodHandle fieldHandle = plainFieldHandle(isSetter, lookup, refc, name, originType);
      MethodHandle res = MethodHandleBuilder.adaptFirstArgument(fieldHandle, refc);
      VmAccess.setOriginal(res, fieldHandle);
      return res;
    }
    Class<?> currentRefc = VersionFacade.getCurrentClass(refc);
    // A class whose current version is still its origin is served by its accessor methods with the
    // origin field type.
    if (currentRefc == VersionFacade.getOriginClass(refc)) {
      return resolveFieldAccessor(isSetter, lookup, currentRefc, name, originType);
    }
    lookup = MethodHandleBuilder.toAccessibleLookup(lookup);
    // Finds which ClassChange declares the field, so the field type can be mapped to that owner's
    // versions.
    ClassChange fieldOwner = FieldRedirector.findOwnerField(currentRefc, name, originType);
    if (fieldOwner != null && !fieldOwner.getOwner().getLoader().hasMultipleVersions()) {
      ClassVersions versions = ClassVersions.resolve(currentRefc, fieldOwner);
      if (versions == null) {
        // A known owner with no versions is treated as a broken state rather than falling back to
        // the origin type.
        throw new IllegalStateException("no change set for class " + fieldOwner.getName());
      }
      return resolveFieldAccessor(isSetter, lookup, currentRefc, name, versions.getReloadedClass(originType));
    }
    return resolveFieldAccessor(isSetter, lookup, currentRefc, name, originType);
  }

  private static MethodHandle resolveFieldAccessor(
      boolean isSetter, Lookup lookup, Class<?> refc, String name, Class<?> type
  ) throws NoSuchFieldException, IllegalAccessException {
    // Created first so that a missing field fails here with NoSuchFieldException before any
    // accessor is looked up; it becomes the recorded original.
    MethodHandle fieldHandle = plainFieldHandle(isSetter, lookup, refc, name, type);
    MethodHandle res = isSetter ? getAccessorForSetter(lookup, refc, name, type)
        : getAccessorForGetter(lookup, refc, name, type);
    VmAccess.setOriginal(res, fieldHandle);
    return res;
  }

  private static MethodHandle plainFieldHandle(
      boolean isSetter, Lookup lookup, Class<?> refc, String name, Class<?> type
  ) throws NoSuchFieldException, IllegalAccessException {
    return isSetter ? lookup.findSetter(refc, name, type) : lookup.findGetter(refc, name, type);
  }

  private static MethodHandle getAccessorForGetter(Lookup lookup, Class<?> refc, String name, Class<?> type) {
    // The accessor is a static method taking the receiver as Object; asType narrows it to refc, so
    // the handle has an instance getter's (refc)type shape.
    String accessorName = FieldAccessRewriter.prefixName(name, true);
    MethodHandle preliminary;
    try {
      preliminary = lookup.findStatic(refc, accessorName, MethodType.methodType(type, Object.class));
      return preliminary.asType(MethodType.methodType(type, refc));
    } catch (NoSuchMethodException | IllegalAccessException e) {
      // A missing or inaccessible accessor becomes an IllegalStateException, since the field
      // itself was already found.
      throw new IllegalStateException(e);
    }
  }

  public static MethodHandle getAccessorForSetter(Lookup lookup, Class<?> refc, String name, Class<?> type) {
    // The setter accessor has the shape (Object, type) returning void and is narrowed to (refc,
    // type) the same way.
    String accessorName = FieldAccessRewriter.prefixName(name, false);
    MethodHandle preliminary;
    try {
      preliminary = lookup.findStatic(refc, accessorName, MethodType.methodType(Void.TYPE, Object.class, type));
      return preliminary.asType(MethodType.methodType(Void.TYPE, refc, type));
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static MethodHandle unreflectField(boolean isSetter, Lookup lookup, Field field)
      throws IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.toAccessibleLookup(lookup);
      field = ReloadReflection.getCurrentField(field);
    }
    // The direct handle is taken from the possibly swapped field, before deciding whether it is
    // returned or only recorded as the original.
    MethodHandle directHandle = isSetter ? lookup.unreflectSetter(field) : lookup.unreflectGetter(field);
    Class<?> declaringClass = field.getDeclaringClass();
    Class<?> originClass = VersionFacade.getOriginClass(declaringClass);
    boolean isUnmanaged = ReloadSupport.getModule(declaringClass) == null;
    boolean isStatic = Modifier.isStatic(field.getModifiers());
    // A static field whose declaring class is its own origin needs no redirection.
    if (declaringClass == originClass && isStatic) {
      return directHandle;
    }
    // Instance fields of unmanaged classes keep the direct access and only adapt the receiver
    // parameter.
    if (isUnmanaged && !isStatic) {
      MethodHandle res = MethodHandleBuilder.adaptFirstArgument(directHandle, declaringClass);
      VmAccess.setOriginal(res, directHandle);
      return res;
    }
    if (isStatic) {
      Class<?> fieldType = field.getType();
      String fieldName = field.getName();
      // Static fields are read on the class that owns them, falling back to the declaring class,
      // with the field type converted for that class and a lookup made for it.
      Class<?> fieldOwner = FieldRedirector.findOwnerClass(declaringClass, fieldName, fieldType);
      Class<?> cls = (fieldOwner != null) ? fieldOwner : field.getDeclaringClass();
      fieldType = ValueConverter.convertClass(fieldType, cls);
      lookup = LookupFactory.forClass(cls);
      try {
        MethodHandle res = isSetter ? lookup.findStaticSetter(cls, fieldName, fieldType)
            : lookup.findStaticGetter(cls, fieldName, fieldType);
        VmAccess.setOriginal(res, directHandle);
        return res;
      } catch (NoSuchFieldException e) {
        throw new IllegalStateException(e);
      }
    } else {
      // Instance fields of managed classes go through accessor methods; a field already made
      // accessible gets a lookup on its declaring class instead of the caller's.
      if (isAccessible(field)) {
        // fields made accessible get a lookup on their own declaring class
        lookup = LookupFactory.forClass(declaringClass);
      }
      MethodHandle res = isSetter ? getAccessorForSetter(lookup, declaringClass, field.getName(), field.getType())
          : getAccessorForGetter(lookup, declaringClass, field.getName(), field.getType());
      VmAccess.setOriginal(res, directHandle);
      return res;
    }
  }

  @SuppressWarnings("deprecation")
  private static boolean isAccessible(AccessibleObject object) {
    return object.isAccessible();
  }

  public static MethodHandle getCastHandle(Class<?> cls) throws NoSuchMethodException, IllegalAccessException {
    return MethodHandleBuilder.bindCastHandle(cls);
  }

  public static String fixIbmExceptionMsg(String message) {
    // after a reload, strips the parts matched by IbmMessageFilter from the message
    if (ReloadState.beforeReload() || message == null) {
      return message;
    }
    // After a reload, removes the reload marker and any letters, digits, underscores or dollar
    // signs that follow it, so a name such as Foo, marker, 3 followed by " cannot" reads "Foo
    // cannot".
    return IbmMessageFilter.pattern.matcher(message).replaceAll("");
  }

  /**
   * A holder class, so the pattern is compiled only when fixIbmExceptionMsg first reaches it after
   * a reload.
   */
  private static final class IbmMessageFilter {
    // the reload marker of a versioned class name with the suffix that follows it
    static final Pattern pattern = Pattern.compile(Pattern.quote(ReloadSupport.MARKER) + "[\\w$]*");
  }

  public static boolean conversionNeeded(Class<?> to, Class<?> from) {
    // True when ReflectionFacade treats the types as assignable but plain Class.isAssignableFrom
    // does not, so only then is a conversion step needed.
    return ReflectionFacade.isAssignableFrom(from, to) && !from.isAssignableFrom(to);
  }

  public static MethodHandle getRevelaDirectTarget(MethodHandle methodHandle) {
    // Falls back to the handle itself when no original was recorded, as for handles built before
    // any reload.
    MethodHandle original = VmAccess.getOriginal(methodHandle);
    return original != null ? original : methodHandle;
  }

}
