/*
 * Static hooks that take the result a reflection call already produced, or the exception it threw,
 * and return a replacement drawn from the class the runtime resolves for a managed class. Many
 * hooks fall back to their input, or rethrow the given exception, while LoadingState reports
 * loading, when the class's loader is not registered in RebelClassLoaderRegistry, or when the
 * runtime does not manage the class. Otherwise they call prepareClass, fetch the ClassEntry and
 * look the member up on the class that ClassEntry.resolve returns. Member lists are also stripped
 * of internal names such as __rebel_bypass__ and four __REBEL_ fields. Method metadata and field
 * access go through the runtime, and LoadingState.startLoading and stopLoading bracket lookups so
 * that hooks reached meanwhile pass values through.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class for accessing JavaRebel reflection data.
 */
public class RebelReflection {
  /**
   * Filled lazily by classForName on first use in the field-list filters and reused afterwards; it
   * decides whether serialVersionUID stays in a list.
   */
  static Class serializableClass;

  /**
   * Annotation lookups pass through: the annotation already found is returned unchanged, and
   * neither the class nor the annotation type is consulted.
   */
  public static Annotation getClassAnnotation(Annotation res, Class toClassRef, Class annotationClass) {
    return res;
  }
  
  public static Annotation[] getClassAnnotations(Annotation[] res, Class toClassRef) {
    return res;
  }

  public static Annotation[] getClassDeclaredAnnotations(Annotation[] res, Class toClassRef) {
    return res;
  }
  
  /**
   * Runs after a normal getDeclaredField failed. It rethrows that exception unless the class is a
   * managed non-interface class of a rebel loader whose resolved class declares the name, in which
   * case that field is returned.
   */
  public static Field getDeclaredField(NoSuchFieldException e, String toObject, Class toClassRef) throws ClassNotFoundException, NoSuchFieldException {    
    if (LoadingState.isLoading()) throw e;
    if (toClassRef.isInterface()) throw e;
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toClassRef.getClassLoader())) throw e;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toClassRef.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toClassRef)) throw e;
    RebelRuntime.prepareClass(toClassRef);
    ClassEntry toClass = runtime.getClassEntry(toClassRef);
    Class ref = toClass.resolve(runtime);
    
    Field res;    
    try {
      res = ref.getDeclaredField(toObject);
    } catch (NoSuchFieldException e2) {
      // The original exception is rethrown, not e2, so the caller sees the first lookup's failure.
      throw e;
    }

    return res;
  }
  
  /**
   * Success-path variant: replaces a field the normal lookup found with the same-named field of
   * the resolved class. Interfaces are not excluded here, and if the resolved class lacks the
   * name, NoSuchFieldException propagates even though the original lookup succeeded.
   */
  public static Field getDeclaredField(Field toRef, String toObject, Class toClassRef) throws ClassNotFoundException, NoSuchFieldException {    
    if (LoadingState.isLoading()) return toRef;
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toClassRef.getClassLoader())) return toRef;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toClassRef.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toClassRef)) return toRef;
    RebelRuntime.prepareClass(toClassRef);
    ClassEntry toClass = runtime.getClassEntry(toClassRef);
    
    Class ref = toClass.resolve(runtime);
    
    return ref.getDeclaredField(toObject);
  }

  /**
   * Failure-path getField: only the resolved class's own declared fields are searched, so a public
   * field inherited from a superclass still ends in the original exception.
   */
  public static Field getField(NoSuchFieldException e, String toObject, Class toClassRef) throws ClassNotFoundException, NoSuchFieldException {
    if (LoadingState.isLoading()) throw e;
    if (toClassRef.isInterface()) throw e;
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toClassRef.getClassLoader())) throw e;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toClassRef.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toClassRef)) throw e;
    RebelRuntime.prepareClass(toClassRef);
    ClassEntry toClass = runtime.getClassEntry(toClassRef);
    
    Class ref = toClass.resolve(runtime);
    
    Field res = null;
    try {
      res = ref.getDeclaredField(toObject);
    } catch (NoSuchFieldException e2) {
      throw e;
    }
      
    // A non-public declared field counts as missing, which keeps getField's public-only contract.
    if (!Modifier.isPublic(res.getModifiers())) throw e;

    return res;
 }

  /**
   * Success-path getField: any miss on the resolved class, whether the field is absent or
   * non-public, returns the field the normal lookup found, so this variant never throws
   * NoSuchFieldException.
   */
  public static Field getField(Field toRef, String toObject, Class toClassRef)
    throws ClassNotFoundException {
    if (LoadingState.isLoading()) return toRef;
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toClassRef.getClassLoader())) return toRef;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toClassRef.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toClassRef)) return toRef;
    RebelRuntime.prepareClass(toClassRef);
    ClassEntry toClass = runtime.getClassEntry(toClassRef);
    
    Class ref = toClass.resolve(runtime);
    
    Field res = null;
    try {
      res = ref.getDeclaredField(toObject);
    } catch (NoSuchFieldException e2) {
      return toRef;
    }
      
    if (!Modifier.isPublic(res.getModifiers())) return toRef;

    return res;
 }

  public static Field[] getDeclaredFields(Field[] toArray, Class toClassRef) throws ClassNotFoundException {
    if (!RebelSettings.enabled) {
      List ar = new ArrayList();
      for (int i = 0; i < toArray.length; i++) {
        // Drops the four __REBEL_ helper fields. serialVersionUID is dropped only when the class
        // is not Serializable: a Serializable Foo keeps it, while a plain Bar loses it.
        if (!toArray[i].getName().equals("__REBEL_ACCESSOR__") &&
            !toArray[i].getName().equals("__REBEL_FIELDS__") &&
            !toArray[i].getName().equals("__REBEL_FILE_ENTRY__") &&
            !toArray[i].getName().equals("__REBEL_CLASS__") &&
           ((serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(toClassRef) || !toArray[i].getName().equals("serialVersionUID"))) ar.add(toArray[i]);
      }
      return (Field[]) ar.toArray(new Field[ar.size()]);
    }    
    
    // Only the enabled path honours the loading flag and the loader checks; the disabled filter
    // above runs even while loading.
    if (LoadingState.isLoading()) return toArray;
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toClassRef.getClassLoader())) return toArray;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toClassRef.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toClassRef)) return toArray;
    RebelRuntime.prepareClass(toClassRef);
    ClassEntry toClass = runtime.getClassEntry(toClassRef);
    Class ref = toClass.resolve(runtime);
    
    // The resolved class's declared fields replace the input array entirely; only the
    // serialVersionUID rule is applied to them, not the __REBEL_ name filter.
    Field[] arr = ref.getDeclaredFields();
    
    List ar = new ArrayList();

    for (int i = 0; i < arr.length; i++) {
      if ((serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(toClassRef) || !arr[i].getName().equals("serialVersionUID")) ar.add(arr[i]);
    }

    return (Field[]) ar.toArray(new Field[ar.size()]);
  }
  
  /**
   * Filters the input like getDeclaredFields, then, for managed classes, overlays the public
   * fields that the class itself declares.
   */
  public static Field[] getFields(Field[] toArray, Class toClassRef) {
    if (!RebelSettings.enabled) {
      List ar = new ArrayList();
      for (int i = 0; i < toArray.length; i++) {
        if (!toArray[i].getName().equals("__REBEL_ACCESSOR__") &&
            !toArray[i].getName().equals("__REBEL_FIELDS__") &&
            !toArray[i].getName().equals("__REBEL_FILE_ENTRY__") &&
            !toArray[i].getName().equals("__REBEL_CLASS__") &&
           ((serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(toClassRef) || !toArray[i].getName().equals("serialVersionUID"))) ar.add(toArray[i]);
      }
      return (Field[]) ar.toArray(new Field[ar.size()]);
    }
    
    // The loading check comes after the disabled filter, so while loading, an enabled run returns
    // the input unfiltered.
    if (LoadingState.isLoading()) return toArray;
    
    // Fields are keyed by FieldKey, so a later field with an equal key replaces an earlier one.
    Map m = new HashMap();

    for (int i = 0; i < toArray.length; i++) {
      if (toArray[i].getName().equals("__REBEL_ACCESSOR__") ||
          toArray[i].getName().equals("__REBEL_FIELDS__") ||
          toArray[i].getName().equals("__REBEL_FILE_ENTRY__") ||
          toArray[i].getName().equals("__REBEL_CLASS__")) continue;
      if ((serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(toClassRef) || !toArray[i].getName().equals("serialVersionUID")) {
        m.put(new FieldKey(toArray[i]), toArray[i]);
      }
    }
    
    // Rebuilt from HashMap values, so this array's order need not match the input's.
    toArray = (Field[]) m.values().toArray(new Field[m.values().size()]);

    if (!RebelClassLoaderRegistry.isRebelClassLoader(toClassRef.getClassLoader())) return toArray;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toClassRef.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toClassRef)) return toArray;
    
    // Reads toClassRef's own declared fields, not the resolved class's, and lets the public ones
    // replace entries with equal keys; non-public ones are skipped.
    Field[] is = toClassRef.getDeclaredFields();
    for (int i = 0; i < is.length; i++) {
      if (Modifier.isPublic(is[i].getModifiers())) m.put(new FieldKey(is[i]), is[i]);
    }
    
    return (Field[]) m.values().toArray(new Field[m.values().size()]);
  }

  /**
   * Removes __rebel_bypass__ and collapses duplicates by MethodKey. For managed classes it then
   * overlays the public methods declared along the hierarchy from getMethodClasses.
   */
  public static Method[] getMethods(Class toObject, Method[] toArray) {
    if (LoadingState.isLoading()) return toArray;

    Map m = new HashMap();
    
    for (int i = 0; i < toArray.length; i++) {
      if (toArray[i].getName().equals("__rebel_bypass__")) continue;
      m.put(new MethodKey(toArray[i]), toArray[i]);
    }
    
    toArray = (Method[]) m.values().toArray(new Method[m.values().size()]);
    
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toObject.getClassLoader())) return toArray;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toObject.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toObject)) return toArray;
    
    Class ref = toObject;
        
    Method[] is;
    LinkedList ks = getMethodClasses(toObject);
    while (ks.size() > 0) {
      // Classes are taken from the end of the list, so interfaces come first and toObject last,
      // and later puts overwrite earlier ones. For C extends B implements I, the order is I,
      // Object, B, C, so C's own declaration of a signature wins.
      ref = (Class) ks.removeLast();
      is = ref.getDeclaredMethods();    
      for (int i = 0; i < is.length; i++) {
        if (Modifier.isPublic(is[i].getModifiers())) m.put(new MethodKey(is[i]), is[i]);
      }
    }      
     
    return (Method[]) m.values().toArray(new Method[m.values().size()]);
  }
  
  /**
   * Search order: toObject, then each superclass until getSuperclass returns null, then the
   * interfaces directly named by each of those classes in that order. Superinterfaces are not
   * added, and an interface named twice appears twice.
   */
  private static LinkedList getMethodClasses(Class toObject) {
    LinkedList toSearch = new LinkedList();
    LinkedList interfaces = new LinkedList();

    Class ref = toObject;    
    while (ref != null) {
      toSearch.add(ref);
      Class[] interfaces0 = ref.getInterfaces();
      interfaces.addAll(Arrays.asList(interfaces0));
      ref = ref.getSuperclass();
    }      
    
    // superclasses first, then all collected interfaces
    toSearch.addAll(interfaces);
    
    return toSearch;
  }
  
  /**
   * For interfaces, only __rebel_bypass__ is removed; for managed classes, the original and
   * resolved declarations are merged by MethodKey.
   */
  public static Method[] getDeclaredMethods(Class toObject, Method[] toArray) throws ClassNotFoundException {
    if (toObject.isInterface()) {
      List ar = new ArrayList();
      for (int i = 0; i < toArray.length; i++) if (!toArray[i].getName().equals("__rebel_bypass__")) ar.add(toArray[i]);
      return (Method[]) ar.toArray(new Method[ar.size()]);
    }    
    
    if (LoadingState.isLoading()) return toArray;
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toObject.getClassLoader())) return toArray;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toObject.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toObject)) return toArray;
    RebelRuntime.prepareClass(toObject);
    ClassEntry ow = runtime.getClassEntry(toObject);

    Map m1 = new HashMap();
    Map m2 = new HashMap();
    for (int i = 0; i < toArray.length; i++) m1.put(new MethodKey(toArray[i]), toArray[i]);
    
    Class ref = ow.resolve(runtime);
    Method[] is = ref.getDeclaredMethods();    
    // __init__ methods of the resolved class are never reported.
    for (int i = 0; i < is.length; i++) if (!is[i].getName().equals("__init__")) m2.put(new MethodKey(is[i]), is[i]);
    
    // m1 keeps the originals whose key the resolved class still has, m2 then keeps only keys new
    // to the resolved class, and the two are joined. With originals a(), b() and resolved b(),
    // c(), the result is the original b() plus the resolved c(), and a() is dropped.
    m1.keySet().retainAll(m2.keySet());
    m2.keySet().removeAll(m1.keySet());
    m1.putAll(m2);
    toArray = (Method[]) m1.values().toArray(new Method[m1.values().size()]);
    
    return toArray;
  }


  /**
   * Searches toObject itself, then its superclasses, then their interfaces, from the front, and
   * returns the first public declaration with the given name and parameter types. Non-public
   * matches move on to the next class, and no match returns toRef.
   */
  public static Method getMethod(Class toObject, Method toRef, String toObject2, Class[] keys) {    
    if (LoadingState.isLoading()) return toRef;
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toObject.getClassLoader())) return toRef;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toObject.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toObject)) return toRef;
    
    LinkedList ks = getMethodClasses(toObject);
    Method is;
    while (ks.size() > 0) {
      Class ref = (Class) ks.removeFirst();
      try {
        is = ref.getDeclaredMethod(toObject2, keys);
        if (!Modifier.isPublic(is.getModifiers())) continue;
        return is;
      } catch (NoSuchMethodException e) {
      }
    }      
     
    return toRef;
  }
  
  /**
   * Returns toRef whenever it returns normally. The lookups on the resolved class only check that
   * the method exists, either with the given parameters or with the owner prepended, and a second
   * failure escapes as NoSuchMethodException.
   */
  public static Method getDeclaredMethod(Class toObject, Method toRef, String toObject2, Class[] keys) throws ClassNotFoundException, NoSuchMethodException  {
    if (LoadingState.isLoading()) return toRef;
    if (toObject.isInterface()) return toRef;
    
    if (!RebelClassLoaderRegistry.isRebelClassLoader(toObject.getClassLoader())) return toRef;
    
    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toObject.getClassLoader()).getRebelRuntime();
    if (!runtime.isManaged(toObject)) return toRef;
    RebelRuntime.prepareClass(toObject);
    ClassEntry ow = runtime.getClassEntry(toObject);
    
    Class ref = ow.resolve(runtime);
    try {
      ref.getDeclaredMethod(toObject2, keys);
      return toRef;
    } catch (NoSuchMethodException e) {
      // retry with the owning class prepended as the first parameter
      Class[] array = keys == null ? new Class[0] : keys;
      // A null parameter list counts as empty, so for name foo and keys (String) the retry looks
      // for foo(toObject, String), and with null keys it looks for foo(toObject).
      Class[] ap = new Class[array.length + 1];
      ap[0] = toObject;
      System.arraycopy(array, 0, ap, 1, array.length);
      ref.getDeclaredMethod(toObject2, ap);
      return toRef;
    }
  }

  /**
   * Failure-path variant: returns the resolved class's method, trying the given parameters first
   * and then with toObject prepended. A match in the second form therefore has one more parameter
   * than keys; if neither exists, the original exception is rethrown.
   */
  public static Method getDeclaredMethod(Class toObject, NoSuchMethodException e, String toObject2, Class[] keys) throws ClassNotFoundException, NoSuchMethodException {
    if (LoadingState.isLoading()) throw e;
    if (toObject.isInterface()) throw e;

    if (!RebelClassLoaderRegistry.isRebelClassLoader(toObject.getClassLoader())) throw e;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toObject.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toObject)) throw e;
    RebelRuntime.prepareClass(toObject);
    ClassEntry ow = runtime.getClassEntry(toObject);
    Class ref = ow.resolve(runtime);

    try {
      return ref.getDeclaredMethod(toObject2, keys);
    } catch (NoSuchMethodException e2) {}
    
    Class[] array = keys == null ? new Class[0] : keys;
    Class[] ap = new Class[array.length + 1];
    ap[0] = toObject;
    System.arraycopy(array, 0, ap, 1, array.length);
    
    try {
      return ref.getDeclaredMethod(toObject2, ap);
    } catch (NoSuchMethodException e2) {
      throw e;
    }
  }

  /**
   * Public-only counterpart of the failure-path getDeclaredMethod: it tries the given parameters,
   * then toObject prepended, and rethrows the original exception when nothing public is found.
   */
  public static Method getMethod(Class toObject, NoSuchMethodException e, String toObject2, Class[] keys) throws ClassNotFoundException, NoSuchMethodException {
    if (LoadingState.isLoading()) throw e;
    if (toObject.isInterface()) throw e;

    if (!RebelClassLoaderRegistry.isRebelClassLoader(toObject.getClassLoader())) throw e;

    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(toObject.getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(toObject)) throw e;
    RebelRuntime.prepareClass(toObject);
    ClassEntry ow = runtime.getClassEntry(toObject);
    Class ref = ow.resolve(runtime);
    
    try {
      Method res = ref.getDeclaredMethod(toObject2, keys);
      // This throw is caught by the empty catch below, so a non-public match here falls through to
      // the prepended-owner attempt instead of ending the call.
      if (!Modifier.isPublic(res.getModifiers())) throw e;
      return res;
    } catch (NoSuchMethodException e2) {}
    
    
    Class[] array = keys == null ? new Class[0] : keys;
    Class[] ap = new Class[array.length + 1];
    ap[0] = toObject;
    System.arraycopy(array, 0, ap, 1, array.length);
    
    try {      
      Method res = ref.getDeclaredMethod(toObject2, ap);
      if (!Modifier.isPublic(res.getModifiers())) throw e;
      return res;
    } catch (NoSuchMethodException e2) {
      throw e;
    }
  }

  /**
   * Builds the descriptor from '(' plus TypeUtil.toDescriptor of each parameter type, then ')' and
   * the return type's descriptor, and looks it up under the class name before the marker. The
   * loading flag is set meanwhile, so hooks reached during the lookup pass their inputs through.
   */
  private static MethodCacheEntry getMethodCache(Method m) throws ClassNotFoundException {
      LoadingState.startLoading();
      try {
        Class ref = m.getDeclaringClass();
        Class[] keys = m.getParameterTypes();
        RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(ref.getClassLoader()).getRebelRuntime();  
        StringBuffer s = new StringBuffer("(");
        for (int i = 0; i < keys.length; i++) {
          s.append(TypeUtil.toDescriptor(keys[i]));
        }
        s.append(')');
        s.append(TypeUtil.toDescriptor(m.getReturnType()));
        
        // versioned classes carry a "$$M$" suffix after the original class name
        int pos = ref.getName().indexOf("$$M$");
        // The declaring class name must contain $$M$: a.b.Foo$$M$x becomes a/b/Foo, while a name
        // without the marker gives pos -1 and substring throws StringIndexOutOfBoundsException.
        return runtime.findClassEntry(ref.getName().substring(0, pos).replace('.', '/')).lookup(runtime, m.getName(), s.toString());
      } finally {
        LoadingState.stopLoading();
      }
  }
  
  /**
   * True only for non-abstract methods whose declaring class name contains $$M$, the same marker
   * that getMethodCache relies on.
   */
  public static boolean isVersionedMethod(Method m) {
  	LoadingState.startLoading();
    try {
    	if (m.getDeclaringClass().getName().indexOf("$$M$") == -1) return false;
    	if (Modifier.isAbstract(m.getModifiers())) return false;
    	
    	return true;
    	
    } finally {
      LoadingState.stopLoading();
    }
  }
  
  /**
   * Dispatches through the runtime by declaring class name, method name and
   * TypeUtil.toMethodDescriptor. Static methods ignore m; instance methods pass it as the
   * receiver.
   */
  public static Invoker invokeReflection(Object m, Object[] args, Method fx) throws ClassNotFoundException, NoSuchMethodException {
    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(fx.getDeclaringClass().getClassLoader()).getRebelRuntime();
    if (java.lang.reflect.Modifier.isStatic(fx.getModifiers())) {
      return runtime.invokeStatic(args, fx.getDeclaringClass().getName(), fx.getName(), TypeUtil.toMethodDescriptor(fx));
    } else {
      return runtime.invokeVirtual(m, args, fx.getDeclaringClass().getName(), fx.getName(), TypeUtil.toMethodDescriptor(fx));
    }
  }

  public static int getMethodModifiers(int res, Method key) throws ClassNotFoundException {
  	if (LoadingState.isLoading()) return res;
  	// Modifiers come from the cached entry rather than from the Method, so the Method must belong
  	// to a versioned class, as getMethodCache requires.
  	return getMethodCache(key).getModifiers();
  }
  
  public static Class[] getMethodParameterTypes(Class[] res, Method key) throws ClassNotFoundException {
    if (LoadingState.isLoading()) return res;
    MethodCacheEntry method = getMethodCache(key);
    // Parameter types are re-derived from the cached descriptor and resolved in the declaring
    // class's loader instead of being taken from the Method.
    Class[] typesH = AgentPaths.resolveClasses(TypeUtil.parseTypes(method.getDescriptor()), key.getDeclaringClass().getClassLoader());
    return typesH;
  }
  
  public static Type[] getGenericMethodParameterTypes(Type[] res, Method key) throws ClassNotFoundException {
    if (LoadingState.isLoading()) return res;
    MethodCacheEntry method = getMethodCache(key);
    // Instance methods, neither static nor abstract, drop their first generic parameter type, so
    // [Foo, String] becomes [String]; static or abstract methods, and empty arrays, are returned
    // unchanged.
    if (!(Modifier.isStatic(method.getModifiers()) || Modifier.isAbstract(method.getModifiers())) && res.length > 0) {
      Type[] res0 = new Type[res.length - 1];
      System.arraycopy(res, 1, res0, 0, res.length - 1);
      return res0;
    }
    return res;
  }

  public static Object getField(Object obj, Field f) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
    // Static fields are read reflectively on the declaring class with access checks disabled;
    // instance fields are read through the runtime by internal class name, field name and type
    // descriptor.
    if (Modifier.isStatic(f.getModifiers())) {
      Class runtime = f.getDeclaringClass();
  		// The loading flag is set around the lookup so that this class's hooks reached during it
  		// return their inputs.
  		LoadingState.startLoading();
  		try {
        Field f2 = runtime.getDeclaredField(f.getName());
        f2.setAccessible(true);
        return f2.get(null);
  		} finally {
  			LoadingState.stopLoading();
  		}
    }
    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(f.getDeclaringClass().getClassLoader()).getRebelRuntime();
    return runtime.getFieldValue(obj, TypeUtil.toInternalName(f.getDeclaringClass()), f.getName(), TypeUtil.toDescriptor(f.getType()));
  }
  
  public static void setField(Object obj, Object value, Field f) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
    if (Modifier.isStatic(f.getModifiers())) {
      Class runtime = f.getDeclaringClass();
  		LoadingState.startLoading();
  		try {
        Field f2 = runtime.getDeclaredField(f.getName());
        f2.setAccessible(true);
        f2.set(null, value);
  		} finally {
  			LoadingState.stopLoading();
  		}
  		// Ends the static case so the value is not also written through the runtime.
  		return;
    }
    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(f.getDeclaringClass().getClassLoader()).getRebelRuntime();
    runtime.setFieldValue(obj, value, TypeUtil.toInternalName(f.getDeclaringClass()), f.getName(), TypeUtil.toDescriptor(f.getType()));
  }
  
  /**
   * Modifiers of the same-named field on the resolved class replace the normal ones. Unlike the
   * lookups above, this does not call prepareClass, and a missing field falls back to res.
   */
  public static int getFieldModifiers(int res, Field fx) throws ClassNotFoundException {
    if (LoadingState.isLoading()) return res;
  	if (!RebelClassLoaderRegistry.isRebelClassLoader(fx.getDeclaringClass().getClassLoader())) return res;
    RebelRuntime runtime = RebelClassLoaderRegistry.getRebelClassLoader(fx.getDeclaringClass().getClassLoader()).getRebelRuntime();    
    if (!runtime.isManaged(fx.getDeclaringClass())) return res;

  	ClassEntry ow = runtime.getClassEntry(fx.getDeclaringClass());
    Class ref = ow.resolve(runtime);
    
    try {
      return ref.getDeclaredField(fx.getName()).getModifiers();
    } catch (NoSuchFieldException e2){}
    return res;
  }
  
  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, which lets getFields use
   * it without declaring a checked exception.
   */
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
