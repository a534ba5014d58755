/*
 * Stands in for reflective field lookups on classes handled by the reloading runtime, answering
 * them from per-class caches that are dropped when a class reloads. Three synchronized weak maps,
 * keyed by Class, hold soft references to built caches: declared fields, public fields of the
 * whole hierarchy, and public fields declared by one class. A getter rebuilds its cache when the
 * entry is missing or has been cleared. Reflection calls are bracketed by RebelState enter/exit or
 * enterAccessCheck/exitAccessCheck pairs, with the exit in a finally block. Field values go
 * through an ObjectFieldStore reached via generated holder members and keyed by name plus type
 * descriptor. Annotation, modifier and signature queries consult the class catalog and, once a
 * class is reset, read the latest version.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

@SuppressWarnings("unchecked")
public class FieldAccessCache {
  private static final RebelLogger log = RebelLogger.getInstance("Core");

  /**
   * Class to SoftReference of FieldCache; weak keys let unloaded classes fall out, and soft values
   * let memory pressure clear a cache, which is rebuilt on its next request.
   */
  private static final Map declaredFieldCache;
  /**
   * Class to SoftReference of FieldList with the public fields of the class and its whole
   * hierarchy.
   */
  private static final Map publicFieldCache;
  /**
   * Class to SoftReference of FieldLookup with only the public fields that this one class
   * declares, by name.
   */
  private static final Map publicDeclaredFieldCache;

  static {
    // The wrapper synchronizes single calls only; a get followed by a put is not atomic, so two
    // threads can build the same cache and the later put replaces the earlier one.
    declaredFieldCache = Collections.synchronizedMap(new WeakHashMap());
    publicFieldCache = Collections.synchronizedMap(new WeakHashMap());
    publicDeclaredFieldCache = Collections.synchronizedMap(new WeakHashMap());

    // Clean up the field caches when classes are reloaded
    ReloaderFactory.getInstance().addClassReloadListener(new ReflectionCacheCleaner());
  }

  /**
   * Returns the cached declared-field view of forClass, building and storing it on a miss;
   * originalClass must be the catalog entry for forClass, because the build compares against its
   * first and latest versions.
   */
  public static FieldCache getClassDeclaredFieldCache(ClassFileEntry originalClass,
                                                              Class forClass) throws ClassNotFoundException {
    // A reference can be present but already cleared by the collector, so both the reference and
    // its referent are checked before rebuilding.
    SoftReference ref = (SoftReference)declaredFieldCache.get(forClass);
    FieldCache fieldCache = null;

    if(ref != null)
      fieldCache = (FieldCache)ref.get();
    if(fieldCache == null) {
      fieldCache = buildDeclaredFieldCache(originalClass, forClass);
      declaredFieldCache.put(forClass, new SoftReference(fieldCache));
    }
    return fieldCache;
  }

  private static FieldList getPublicFieldCache(Class forClass)
      throws ClassNotFoundException {
    SoftReference ref = (SoftReference)publicFieldCache.get(forClass);
    FieldList fieldCache = null;

    if(ref != null)
      fieldCache = (FieldList)ref.get();
    if(fieldCache == null) {
      fieldCache = buildPublicFieldCache(forClass);
      publicFieldCache.put(forClass, new SoftReference(fieldCache));
    }
    return fieldCache;
  }

  private static FieldLookup getPublicDeclaredFieldCache(Class forClass)
      throws ClassNotFoundException {
    SoftReference ref = (SoftReference)publicDeclaredFieldCache.get(forClass);
    FieldLookup fieldCache = null;

    if(ref != null)
      fieldCache = (FieldLookup)ref.get();
    if(fieldCache == null) {
      fieldCache = buildPublicDeclaredFieldCache(forClass);
      publicDeclaredFieldCache.put(forClass, new SoftReference(fieldCache));
    }
    return fieldCache;
  }

  /**
   * Maps name to Field for the public fields forClass declares, in declaration order; inherited
   * fields are not included, so getField walks the hierarchy itself.
   */
  private static FieldLookup buildPublicDeclaredFieldCache(Class forClass) {
    // createStopWatch may return null, which is why each finally block checks perf before stopping
    // it.
    PerfTimer perf = PerfTimer.createStopWatch("makeClassPublicDeclaredFieldCache");
    ReflectionPerfReporter.countFieldCached();
    try {
      Map fieldLookup = new LinkedHashMap();

      // The returned state must be passed back to exitAccessCheck, which the finally guarantees
      // even if getDeclaredFields throws.
      int accessState = RebelState.enterAccessCheck();
      Field[] declaredFields;
      try {
        declaredFields = forClass.getDeclaredFields();
      } finally {
        RebelState.exitAccessCheck(accessState);
      }
      for(int i = 0; i < declaredFields.length; i++) {
        if(Modifier.isPublic(declaredFields[i].getModifiers()))
          fieldLookup.put(declaredFields[i].getName(), declaredFields[i]);
      }

      return new FieldLookup(fieldLookup);
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * Builds the declared-field view in one of two ways. For a class that was never reset, only
   * fields present in the first class version are kept. For a reset class, fields the JVM class
   * and the runtime class share are combined with runtime fields that the first version lacks or
   * whose static-ness changed. The second FieldCache argument is empty in the first case and holds
   * every non-reserved runtime field in the second.
   */
  private static FieldCache buildDeclaredFieldCache(
      ClassFileEntry originalClass,
      Class forClass) throws ClassNotFoundException {
    PerfTimer perf = PerfTimer.createStopWatch("makeClassDeclaredFieldCache");
    ReflectionPerfReporter.countFieldCached();
    try {
      // Both states are entered before the try and both are exited in its finally, so
      // getDeclaredFields runs inside them.
      RebelState.enter();
      int accessState = RebelState.enterAccessCheck();
      Field[] cls;
      try {
        cls = forClass.getDeclaredFields();
      } finally {
        RebelState.exit();
        RebelState.exitAccessCheck(accessState);
      }

      // Without a reset, the JVM class still matches the first version, so the runtime class is
      // not consulted.
      if(!originalClass.getReset()) {
        Map fieldLookup = new LinkedHashMap();

        for(int i = 0; i < cls.length; i++) {
          // Some fields do not exist in original information, skip them.
          FieldDescriptor fd = originalClass.getFirstClass().getField(cls[i].getName(), TypeDescriptor
              .getDescriptor(cls[i].getType()));
          if(fd == null) {
            continue;
          }

          // Skip a synthetic serialVersionUID field
          if(cls[i].getName().equals("serialVersionUID") && (cls[i].getModifiers() & 0x1000) != 0)
            continue;
          // The first match for a key wins here only in the sense that a later field with an equal
          // FieldKey would overwrite it; insertion order follows getDeclaredFields.
          fieldLookup.put(new FieldKey(cls[i]), cls[i]);
        }
        // This path keeps no runtime fields visible to listeners.
        return new FieldCache(fieldLookup, new HashMap());
      }

      // Fields of the runtime class, without the reserved ones
      Field[] reloaded = originalClass.loadRuntimeClass().getDeclaredFields();
      Map fieldLookup = new LinkedHashMap();
      Map jrFields = new LinkedHashMap();
      for(int i = 0; i < cls.length; i++)
        fieldLookup.put(new FieldKey(cls[i]), cls[i]);
      for(int i = 0; i < reloaded.length; i++) {
        if(!ReservedNames.JR_RESERVED_FIELDS.contains(reloaded[i].getName())) {
          jrFields.put(new FieldKey(reloaded[i]), reloaded[i]);
        }
      }

      // Unfiltered copy of the runtime fields
      LinkedHashMap jrFieldsListenerVisibleMap = new LinkedHashMap(jrFields);

      // Keep only the fields that the runtime class declares too
      fieldLookup.keySet().retainAll(jrFields.keySet());

      // Drop runtime fields that the first version already has with the same static-ness,
      // unless reload is skipped; serialVersionUID is always dropped.
      for(Iterator it = jrFields.values().iterator(); it.hasNext(); ) {
        Field jrField = (Field)it.next();
        FieldDescriptor latest = originalClass.getLatestClass().getField(jrField.getName(), TypeDescriptor
            .getDescriptor(jrField.getType()));
        // Despite its name, runtime is the descriptor from the first class version, while latest
        // comes from the newest version.
        FieldDescriptor runtime = originalClass.getFirstClass().getField(jrField.getName(), TypeDescriptor
            .getDescriptor(jrField.getType()));

        // Example: if the first version had an instance field count and the latest makes count
        // static, the static-ness differs, so the runtime field is kept and replaces the original
        // in the final map; if both versions have it as an instance field, it is removed here
        // unless reload is skipped.
        if(runtime != null && Modifier.isStatic(runtime.getAccess()) == Modifier.isStatic(latest.getAccess())) {
          if(!originalClass.getSkipReload() || runtime.getName().equals("serialVersionUID"))
            it.remove();
        }
      }

      // Runtime fields that survived the loop are added last; where a key is already present, the
      // runtime Field replaces the JVM one.
      fieldLookup.putAll(jrFields);

      return new FieldCache(fieldLookup, jrFieldsListenerVisibleMap);
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * Finds the entry with the same FieldKey in the declared-field cache of the field's declaring
   * class, building that cache if needed; it returns null when no entry matches.
   */
  private static Field resolveField(ClassFileEntry current, Field jrebelField)
      throws ClassNotFoundException {
    FieldCache fields = getClassDeclaredFieldCache(current, jrebelField.getDeclaringClass());
    Field reflect_field = (Field)fields.getLookup().get(new FieldKey(jrebelField));
    return reflect_field;
  }

  /**
   * When any class in the interface-first hierarchy is managed, the public declared fields of each
   * class are gathered in the order the hierarchy collection yields them. Otherwise plain
   * Class.getFields is used inside enter/exit.
   */
  private static FieldList buildPublicFieldCache(
      Class forClass) {
    PerfTimer perf = PerfTimer.createStopWatch("makeClassPublicFieldCache");
    ReflectionPerfReporter.countFieldCached();
    try {
      List fields;
      Collection hierarchy = ClassHierarchies.getInterfaceFirstHierarchy(forClass);
      if(RebelClassUtil.anyManaged(hierarchy)) {
        // Collect the public declared fields of the whole hierarchy ourselves
        fields = new ArrayList();
        for(Iterator i = hierarchy.iterator(); i.hasNext(); ) {
          Class cls = (Class)i.next();
          int accessState = RebelState.enterAccessCheck();
          Field[] declaredFields;
          try {
            declaredFields = cls.getDeclaredFields();
          } catch (NoClassDefFoundError ex) {
            // The error names the missing type and, when it differs from forClass, the hierarchy
            // class being read; it is logged and then rethrown unchanged.
            String message = "Could not get fields for " + MiscUtil.identityToString(forClass) +
                ": Missing field type '" + ReflectionHelper3.getClassName(ex) + "'";
            if(forClass != cls) message += " for " + MiscUtil.identityToString(cls);
            log.error(message, ex);
            throw ex;
          } finally {
            RebelState.exitAccessCheck(accessState);
          }
          for(int j=0; j<declaredFields.length; j++) {
            if(Modifier.isPublic(declaredFields[j].getModifiers()))
              fields.add(declaredFields[j]);
          }
        }
      } else {
        // no managed class in the hierarchy, plain reflection is enough
        RebelState.enter();
        try {
          // Arrays.asList gives a fixed-size view over the array getFields returned.
          fields = Arrays.asList(forClass.getFields());
        } finally {
          RebelState.exit();
        }
      }
      return new FieldList(fields);
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  private static Annotation getAnnotationDirect(Field field, Class cls) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return field.getAnnotation(cls);
    } finally {
      RebelState.exit();
    }
  }
  /**
   * For a reset managed class, the annotation is read from the cached field that matches the given
   * one, after finalizeReload brings the class up to date. It falls back to the given field when
   * the class has no catalog or entry, was not reset, or has no matching cached field.
   */
  public static Annotation getAnnotation(
      Field field,
      Class cls) throws ClassNotFoundException {
    ClassCatalog catalog = RebelClassUtil.getRuntimeFor(field.getDeclaringClass());
    if(catalog != null) {
      ClassFileEntry entry = catalog.getClassInfo(field.getDeclaringClass());
      if(entry != null) {
        RebelClassUtil.finalizeReload(catalog, field.getDeclaringClass());
        if(entry.getReset()) {
          Field reflect_field = resolveField(entry, field);
          if(reflect_field != null)
            return getAnnotationDirect(reflect_field, cls);
        }
      }
    }
    return getAnnotationDirect(field, cls);
  }

  private static Annotation[] getDeclaredAnnotationsDirect(Field field) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return field.getDeclaredAnnotations();
    } finally {
      RebelState.exit();
    }
  }
  /**
   * Resolves the field the same way as getAnnotation before reading its declared annotations.
   */
  public static Annotation[] getDeclaredAnnotations(
      Field field) throws ClassNotFoundException {
    ClassCatalog catalog = RebelClassUtil.getRuntimeFor(field.getDeclaringClass());
    if(catalog != null) {
      ClassFileEntry entry = catalog.getClassInfo(field.getDeclaringClass());
      if(entry != null) {
        RebelClassUtil.finalizeReload(catalog, field.getDeclaringClass());
        if(entry.getReset()) {
          Field reflect_field = resolveField(entry, field);
          if(reflect_field != null)
            return getDeclaredAnnotationsDirect(reflect_field);
        }
      }
    }
    return getDeclaredAnnotationsDirect(field);
  }

  private static AnnotatedType getAnnotatedTypeDirect(Field field) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return field.getAnnotatedType();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Resolves the field the same way as getAnnotation before reading its annotated type.
   */
  public static AnnotatedType getAnnotatedType(Field field) throws ClassNotFoundException {
    ClassCatalog catalog = RebelClassUtil.getRuntimeFor(field.getDeclaringClass());
    if(catalog != null) {
      ClassFileEntry entry = catalog.getClassInfo(field.getDeclaringClass());
      if(entry != null) {
        RebelClassUtil.finalizeReload(catalog, field.getDeclaringClass());
        if(entry.getReset()) {
          Field reflect_field = resolveField(entry, field);
          if(reflect_field != null) {
            return getAnnotatedTypeDirect(reflect_field);
          }
        }
      }
    }
    return getAnnotatedTypeDirect(field);
  }

  /**
   * Returns null when cls has no catalog or no catalog entry, so the caller can tell an unmanaged
   * class apart from a managed one that lacks the field, which throws NoSuchFieldException.
   */
  public static Field getDeclaredField(
      Class cls,
      String name) throws ClassNotFoundException, NoSuchFieldException {
    PerfTimer perf = PerfTimer.createStopWatch("getDeclaredField");
    ReflectionPerfReporter.countFieldCall();
    try {
      ClassCatalog catalog = RebelClassUtil.getRuntimeFor(cls);
      if(catalog != null) {
        ClassFileEntry fd_entry = catalog.getClassInfo(cls);
        if(fd_entry != null) {
          // The reload is finalized before the cache is read, so the lookup sees the current class
          // state.
          RebelClassUtil.finalizeReload(catalog, cls);
          FieldCache fields = getClassDeclaredFieldCache(fd_entry, cls);
          Field field = fields.getField(name);
          if(field == null)
            throw new NoSuchFieldException(cls.getName() + "." + name);
          return field;
        }
      }
      return null;
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * Kept names skip all caching and go straight to Class.getField. For a managed hierarchy each
   * class is reloaded and its public declared fields are searched in hierarchy order, and the
   * first class declaring the name wins. When the hierarchy has no managed class, Class.getField
   * is used.
   */
  public static Field getField(
      Class cls,
      String name) throws ClassNotFoundException,
                          NoSuchFieldException {
    PerfTimer perf = PerfTimer.createStopWatch("getField");
    ReflectionPerfReporter.countFieldCall();
    try {
      if(RebelNames.isKeptName(name)){
        RebelState.enter();
        try {
          return cls.getField(name);
        } finally {
          RebelState.exit();
        }
      }

      // Reflection api seems to search recursivly both super classes and interfaces when looking for a field
      // Try to lookup public field declarations against class hierarchy
      Collection entries = ClassHierarchies.getInterfaceFirstHierarchy(cls);
      if(RebelClassUtil.anyManaged(entries)) {
        for(Iterator i = entries.iterator(); i.hasNext(); ) {
          Class entry = (Class)i.next();
          // Each class is brought up to date before its cached public fields are read.
          RebelClassUtil.reloadClass(entry);
          FieldLookup publicDeclaredFields;
          try {
            publicDeclaredFields = getPublicDeclaredFieldCache(entry);
          } catch (NoClassDefFoundError ex) {
            String message = "Could not get field '" + name + "' for " + MiscUtil.identityToString(cls) +
                ": Missing field type '" + ReflectionHelper3.getClassName(ex) + "'";
            if(cls != entry) message += " for '" + MiscUtil.identityToString(entry);
            log.error(message, ex);
            throw ex;
          }
          Field field = publicDeclaredFields.getField(name);
          if(field != null)
            return field;
        }
        // Reached only when no class in the hierarchy declares a public field with this name.
        throw new NoSuchFieldException(cls.getName() + "." + name);
      } else {
        // we needn't go recursive in this case
        RebelState.enter();
        try {
          return cls.getField(name);
        } finally {
          RebelState.exit();
        }
      }
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * Reads the declared-field cache without ever building it. It returns null when there is no
   * active runtime, when nothing has been cached yet, or when the soft reference was cleared.
   */
  public static Field[] getCachedDeclaredFields(Class cls) throws ClassNotFoundException {
    PerfTimer perf = PerfTimer.createStopWatch("getCachedDeclaredFields");
    ReflectionPerfReporter.countFieldCall();
    try {
      ClassCatalog catalog = RebelClassUtil.getActiveRuntime(cls);
      if(catalog == null)
        return null;

      RebelClassUtil.finalizeReload(catalog, cls);
      SoftReference ref = (SoftReference)declaredFieldCache.get(cls);
      if(ref != null) {
        FieldCache fields = (FieldCache)ref.get();
        if(fields != null)
          return fields.getFields();
      }
      return null;
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * Receives the array the JVM produced and returns the cached declared fields instead when cls
   * has a catalog entry; otherwise the given array is passed back untouched.
   */
  public static Field[] getDeclaredFields(
      Field[] fields,
      Class cls) throws ClassNotFoundException {
    PerfTimer perf = PerfTimer.createStopWatch("getDeclaredFields");
    try {
      ClassCatalog catalog = RebelClassUtil.getRuntimeFor(cls);
      if(catalog != null) {
        ClassFileEntry fd_entry = catalog.getClassInfo(cls);
        if(fd_entry != null) {
          FieldCache declaredFields = getClassDeclaredFieldCache(fd_entry, cls);
          return declaredFields.getFields();
        }
      }
      return fields;
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * The whole hierarchy is checked and reloaded first, so the public-field cache is read for
   * current class versions.
   */
  public static Field[] getFields(Class hierarchy) throws ClassNotFoundException {
    PerfTimer perf = PerfTimer.createStopWatch("getFields");
    ReflectionPerfReporter.countFieldCall();
    try {
      ReflectionHelper3.checkAndReloadClassHierarchy(hierarchy);
      return getPublicFieldCache(hierarchy).getFieldArray();
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * Finds the recorded descriptor for a field by its class's internal name. For a versioned
   * declaring class the name is cut at $$M$, so p.Foo$$M$1 becomes p/Foo; for any other class
   * p.Foo simply becomes p/Foo. It returns null without a catalog or entry. Otherwise it reads the
   * latest version after a reset, else the first version.
   */
  static FieldDescriptor getFieldDescriptor(Field field) throws ClassNotFoundException {
    PerfTimer perf = PerfTimer.createStopWatch("getFieldDescriptor");
    try {
      RebelState.enter();
      String name;
      String desc;
      ClassFileEntry entry;
      try {
        boolean versioned = isVersioned(field);
        name = field.getName();
        desc = TypeDescriptor.getDescriptor(field.getType());
        Class cls = field.getDeclaringClass();
        ClassCatalog catalog = RebelClassUtil.getRuntimeFor(cls);
        if(catalog == null)
          return null;

        String fmt;
        if(versioned) {
          int idx = cls.getName().indexOf("$$M$");
          fmt = cls.getName().substring(0, idx).replace('.', '/');
        } else {
          fmt = cls.getName().replace('.', '/');
        }
        entry = catalog.getClassInfo(fmt);
        if(entry == null)
          return null;
      } finally {
        RebelState.exit();
      }

      // The descriptor lookup runs after RebelState.exit, outside the bracketed section.
      return entry.getReset()?
          entry.getLatestClass().getField(name, desc):
            entry.getFirstClass().getField(name, desc);
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * Applies Java access rules for managed classes before making the field accessible. It returns
   * early, without setAccessible, when the field is already accessible, the class is unmanaged, or
   * the caller cannot be found. A public field in a public class also returns early. Example: a
   * protected instance field of p.A read from q.B, a subclass, passes only when obj is an instance
   * of q.B.
   */
  public static void checkAndSetAccessibility(Field field, Object obj) throws Throwable {
    if(field.isAccessible())
      return;

    Class fieldCls = field.getDeclaringClass();
    if (!RebelClassUtil.isManaged(fieldCls))
      return;

    int modifiers = field.getModifiers();
    int classModifiers = ReflectionHelper3.getModifiers(fieldCls);
    if((Modifier.isPublic(modifiers)) && 
        (Modifier.isPublic(classModifiers)))
      return;

    // When no caller class is found, no checks run and the field is left as it was.
    Class callerCls = ReflectionHelper3.getCaller(4, fieldCls.getClassLoader(), false);
    if(callerCls == null)
      return;

    if(!ReflectionHelper3.isAccessibleClass(callerCls, fieldCls)) {
      throw new IllegalAccessException("Class<?> " + callerCls.getName() + " can not access " + fieldCls.getName() + "!");
    }
    if(!Modifier.isPublic(modifiers)) {
      // A private field is reachable only from its own declaring class, compared by identity.
      if(Modifier.isPrivate(modifiers) && (callerCls != fieldCls)) {
        throw new IllegalAccessException("Class<?> " + callerCls.getName() + " can not access the member '" + field.getName() + "' of class " + fieldCls.getName() + " with modifiers \"private\"!");
      } else if((!Modifier.isProtected(modifiers)) && 
          (!ReflectionMemberResolver.isSamePackage(callerCls, fieldCls))) {
        throw new IllegalAccessException("Class<?> " + callerCls.getName() + " can not access the member '" + field.getName() + "' of class " + fieldCls.getName() + " with modifiers \"package\"!");
      } else if(Modifier.isProtected(modifiers) && 
          !ReflectionMemberResolver.isSamePackage(callerCls, fieldCls)) {
        if(!fieldCls.isAssignableFrom(callerCls)) {
          throw new IllegalAccessException("Class<?> " + callerCls.getName() + " can not access the member '" + field.getName() + "' of class " + fieldCls.getName() + " with modifiers \"protected\"!");
        } else if((!Modifier.isStatic(modifiers)) &&
            ((obj == null) || (!callerCls.isInstance(obj)))) {
          throw new IllegalAccessException("Class<?> " + callerCls.getName() + " can not access the member '" + field.getName() + "' of class " + fieldCls.getName() + " with modifiers \"protected\"!");
        }
      }
    }
    // Because the flag stays on the Field object, later calls with the same object return at the
    // first check.
    field.setAccessible(true);
  }

  /**
   * Finds the value store behind a field. For an interface it reads the static field
   * __JR_STATIC_FIELDS__. For a static field it invokes the static method of that name. For an
   * instance field it invokes, on obj, the holder method whose name makeFieldsHolder derives from
   * the class's internal name. Failures are logged and rethrown.
   */
  private static ObjectFieldStore getJrFields(Object obj, Field field) throws Exception {
    PerfTimer perf;
    perf = PerfTimer.createStopWatch("getJrFields");
    try {
      Class fieldCls = field.getDeclaringClass();
      RebelState.enter();
      try {
        if (Modifier.isInterface(fieldCls.getModifiers())) {
          return (ObjectFieldStore)fieldCls.getDeclaredField("__JR_STATIC_FIELDS__").get(null);
        } else if (Modifier.isStatic(field.getModifiers())) {
          Method m = fieldCls.getDeclaredMethod("__JR_STATIC_FIELDS__");
          m.setAccessible(true);
          return (ObjectFieldStore)m.invoke(null);
        } else {
          Method m = fieldCls.getDeclaredMethod(
              RebelNames.makeFieldsHolder(fieldCls.getName().replace('.','/')));
          m.setAccessible(true);
          return (ObjectFieldStore)m.invoke(obj);
        }
      } catch (Exception ex) {
        log.error(null, ex);
        throw ex;
      } finally {
        RebelState.exit();
      }
    } finally {
      if(perf != null)
        perf.stop();
    }
  }

  /**
   * The key is the field name followed by its type descriptor, which is the same key setValue
   * writes, so a value stored there is read back here. Primitive sorts are read with the typed
   * getter and boxed, while arrays and objects are returned as stored.
   */
  public static Object getValue(Object obj, Field field) throws Throwable {
    ObjectFieldStore jrFieldStore = getJrFields(obj, field);
    String fieldKey = field.getName() + TypeDescriptor.getDescriptor(field.getType());
    switch(TypeDescriptor.getType(field.getType()).getSort()) {
      case 9  /* array   */ : return (Object)jrFieldStore.get(fieldKey);
      case 1  /* boolean */ : return (Object)(jrFieldStore.getBoolean(fieldKey) ? Boolean.TRUE : Boolean.FALSE);
      case 3  /* byte    */ : return (Object)Byte.valueOf(jrFieldStore.getByte(fieldKey));
      case 2  /* char    */ : return (Object)Character.valueOf(jrFieldStore.getChar(fieldKey));
      case 8  /* double  */ : return (Object)Double.valueOf(jrFieldStore.getDouble(fieldKey));
      case 6  /* float   */ : return (Object)Float.valueOf(jrFieldStore.getFloat(fieldKey));
      case 5  /* int     */ : return (Object)Integer.valueOf(jrFieldStore.getInt(fieldKey));
      case 7  /* long    */ : return (Object)Long.valueOf(jrFieldStore.getLong(fieldKey));
      case 10 /* object  */ : return (Object)jrFieldStore.get(fieldKey);
      case 4  /* short   */ : return (Object)Short.valueOf(jrFieldStore.getShort(fieldKey));
      default               : throw new IllegalStateException("A new primitive type was added to Java language???");
    }
  }

  /**
   * Returns the value unchanged when the field's sort already equals wideningId. Otherwise it
   * converts to the primitive type that wideningId names, and a null conversion becomes
   * IllegalArgumentException. Example: an int field with wideningId 7 passes an Integer and
   * Long.TYPE to convertPrimitive. Array, object and unknown ids return the value unconverted.
   */
  public static Object getPrimitiveValue(Object obj, Field field, int wideningId) throws Throwable {
    Object value = getValue(obj, field);
    if(TypeDescriptor.getType(field.getType()).getSort() == wideningId) {
      return value;
    } else {
      Class targetType;
      switch(wideningId) {
        case 1  /* boolean */ : targetType = Boolean.TYPE; break;
        case 3  /* byte    */ : targetType = Byte.TYPE; break;
        case 2  /* char    */ : targetType = Character.TYPE; break;
        case 8  /* double  */ : targetType = Double.TYPE; break;
        case 6  /* float   */ : targetType = Float.TYPE; break;
        case 5  /* int     */ : targetType = Integer.TYPE; break;
        case 7  /* long    */ : targetType = Long.TYPE; break;
        case 4  /* short   */ : targetType = Short.TYPE; break;
        case 9  /* array   */ : return value;
        case 10 /* object  */ : return value;
        default               : return value;
      }

      Object converted = TypeUtil.convertPrimitive(value, targetType);
      if(converted == null)
        throw new IllegalArgumentException("argument type mismatch");
      return converted;
    }
  }

  public static void setValue(Object obj, Object value, Field field) throws Throwable {
    // Type conversion.
    if (value != null && field.getType().isPrimitive()) {
      value = TypeUtil.convertPrimitive(value, field.getType());
      if (value == null)
        throw new IllegalArgumentException("argument type mismatch");
    }
    ObjectFieldStore jrFieldStore = getJrFields(obj, field);
    String fieldKey = field.getName() + TypeDescriptor.getDescriptor(field.getType());
    jrFieldStore.set(fieldKey, value);
  }

  /**
   * Returns cls itself unless its name has the $$M$ marker. In that case the part before the
   * marker is loaded through cls's class loader, so p.Foo$$M$1 yields p.Foo.
   */
  public static Class getDeclaringClass(Class cls, Field field)
      throws ClassNotFoundException {
    String clsName = cls.getName();
    int dollarPos = clsName.indexOf("$$M$");
    if (dollarPos == -1) {
      return cls;
    } else {
      clsName = clsName.substring(0, dollarPos);
      return cls.getClassLoader().loadClass(clsName);
    }
  }

  /**
   * Prefers the access flags recorded for the field's class version, falling back to the JVM
   * modifiers when no descriptor is found.
   */
  public static int getModifiers(int jdkModifiers, Field field)
      throws ClassNotFoundException {
    FieldDescriptor fd = getFieldDescriptor(field);
    if (fd == null) {
      return jdkModifiers;
    } else {
      return fd.getAccess();
    }
  }

  /**
   * Returns the given type unless the class was reset and the resolved cached field is a different
   * object, in which case that field's generic type is used.
   */
  public static Type getGenericType(Type returnType, Field field)
      throws ClassNotFoundException {
    ClassCatalog catalog = RebelClassUtil.getActiveRuntime(field.getDeclaringClass());
    if(catalog == null)
      return returnType;

    RebelClassUtil.finalizeReload(catalog, field.getDeclaringClass());
    ClassFileEntry entry = catalog.getClassInfo(field.getDeclaringClass());
    if(!entry.getReset())
      return returnType;

    // resolve against reset version
    Field reflect_field = resolveField(entry, field);
    if(reflect_field == null || reflect_field == field)
      return returnType;
    else
      return reflect_field.getGenericType();
  }

  /**
   * Returns the recorded generic signature, or the sentinel GENERIC_SIG_NOT_KNOWN when none can be
   * determined. For a class from the bootstrap loader the registry snapshot is used, and there a
   * field missing from the snapshot yields null rather than the sentinel.
   */
  public static String getGenericSignature(Field field) {
    Class fieldCls = field.getDeclaringClass();
    ClassCatalog catalog;
    if(fieldCls.getClassLoader() == null) {
      // bootstrap class: use the recorded snapshot
      ClassDescriptor3 snapshot = ClassHandlerRegistry.find(fieldCls);
      if(snapshot != null) {
        FieldDescriptor fd = snapshot.getField(field.getName(), TypeDescriptor.getDescriptor(field.getType()));
        return fd != null?fd.getSignature():null;
      } else {
        return "GENERIC_SIG_NOT_KNOWN";
      }
    } else {
      catalog = RebelClassUtil.getActiveRuntime(fieldCls);
      if(catalog == null)
        return "GENERIC_SIG_NOT_KNOWN";
    }
    // The catalog is found before this check, so versioned fields of an unmanaged class also get
    // the sentinel, through the catalog branch.
    if(isVersioned(field)) {
      // No signature is known for fields of versioned classes
      return "GENERIC_SIG_NOT_KNOWN";
    }

    ClassFileEntry entry = catalog.getClassInfo(fieldCls);
    FieldDescriptor fd = entry.getReset()?
        entry.getLatestClass().getField(field.getName(), TypeDescriptor.getDescriptor(field.getType())):
          entry.getFirstClass().getField(field.getName(), TypeDescriptor.getDescriptor(field.getType()));
    if(fd != null) {
      return fd.getSignature();
    } else {
      return "GENERIC_SIG_NOT_KNOWN";
    }
  }

  /**
   * The comparison is by reference; string literals are interned, so the constant returned above
   * matches, while an equal string built at runtime would count as valid.
   */
  public static boolean isValidGenericSignature(String sig) {
    return "GENERIC_SIG_NOT_KNOWN" != sig;
  }

  /**
   * Builds modifiers, type name and declaring class.name; with modifiers 0 the modifier prefix is
   * left out.
   */
  public static String toString(Field field) {
    int mod = field.getModifiers();
    return (mod == 0? "" : (Modifier.toString(mod) + " ")) +
    ReflectionHelper3.getTypeName(field.getType()) + " " +
    ReflectionHelper3.getTypeName(field.getDeclaringClass()) + "." + field.getName();
  }

  /**
   * Equal fields per equals below share declaring class and name, so they also get the same hash.
   */
  public static int hashCode(Field field) {
    return field.getDeclaringClass().getName().hashCode() ^ field.getName().hashCode();
  }

  /**
   * Fields are equal when type and declaring class are identical objects and the names are equal
   * strings.
   */
  public static boolean equals(Field field, Object obj) {
    if(obj instanceof Field) {
      Field f = (Field)obj;
      return (
          (field.getType() == f.getType()) && (field.getName().equals(f.getName())) &&
          (field.getDeclaringClass() == f.getDeclaringClass())
      );
    }
    return false;
  }

  @SuppressWarnings("boxing")
  public static boolean isVersioned(Field field) {
    RebelState.enter();
    try {
      return RebelNames.hasMethodMarker(field.getDeclaringClass().getName());  
    } finally {
      RebelState.exit();
    }
  }
  
  /**
   * These three accessors hand out the live maps themselves, so changes made through them affect
   * the caches directly.
   */
  static Map getDeclaredFieldCacheMap() {
    return declaredFieldCache;
  }
  
  static Map getPublicDeclaredFieldCacheMap() {
    return publicDeclaredFieldCache;
  }
  
  static Map getPublicFieldCacheMap() {
    return publicFieldCache;
  }
}
