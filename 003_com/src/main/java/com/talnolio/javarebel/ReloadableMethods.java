/*
 * Answers reflection queries on methods (declared and public lists, annotations, modifiers,
 * descriptors, access checks and invocation) for classes that can be reloaded at runtime. Public
 * entry points first ask RebelRuntimes whether the class is managed; unmanaged classes fall
 * straight through to plain reflection or to the value the caller passed in. Managed classes get
 * isModified called on them and are then answered from per-class indexes built by the make*
 * methods. These indexes are held in three static caches, keyed weakly by Class, whose values are
 * soft references. Each InstrumentationRegistry.enter in this class is matched by an exit in a
 * finally block, so the pair stays balanced even when reflection throws.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * All members are static; the only shared state is the three cache maps and the listener
 * registered when the class initializes.
 */
public class ReloadableMethods {
  static {
    // Registers a CacheInvalidationListener with the reloader's class reload events once, when
    // this class is initialized.
    ReloaderFactory.getInstance().addClassReloadListener(
        new CacheInvalidationListener());
  }

  /**
   * Class to SoftReference of MethodIndex. The weak key lets an entry go once its Class is
   * unreachable elsewhere, and the soft value lets the index be cleared under memory pressure, to
   * be rebuilt on the next lookup. synchronizedMap makes each get and put atomic, but not the
   * get-then-put sequence in the getters below.
   */
  static Map globalClassToDeclaredMethodCache = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Class to SoftReference of PublicMethodCache, the public methods gathered across the class
   * hierarchy; same reference rules as the map above.
   */
  static Map globalClassToPublicMethodCache = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Class to SoftReference of PublicDeclaredMethodCache, the public methods declared by the class
   * itself; same reference rules as above.
   */
  static Map globalClassToPublicDeclaredMethodCache = Collections.synchronizedMap(new WeakHashMap());
  
  /**
   * Returns the cached index, or rebuilds it when there is no entry or when the soft reference has
   * been cleared; both cases leave methods null. Two threads can build at the same time, and the
   * later put replaces the earlier entry.
   */
  private static MethodIndex getClassDeclaredMethodCache(Class clazz) throws ClassNotFoundException {
    SoftReference ref = (SoftReference) globalClassToDeclaredMethodCache.get(clazz);
    MethodIndex methods = null;
    
    if (ref != null)
      methods = (MethodIndex) ref.get();
    
    if (methods == null) {
      methods = makeClassDeclaredMethodCache(clazz);
      globalClassToDeclaredMethodCache.put(clazz, new SoftReference(methods));
    }
    
    return methods;
  }

  /**
   * Same get-or-build pattern as getClassDeclaredMethodCache, over the hierarchy-wide public
   * method map.
   */
  private static PublicMethodCache getClassPublicMethodCache(Class clazz) throws ClassNotFoundException {
    SoftReference ref = (SoftReference) globalClassToPublicMethodCache.get(clazz);
    PublicMethodCache methods = null;
    
    if (ref != null)
      methods = (PublicMethodCache) ref.get();
    
    if (methods == null) {
      methods = makeClassPublicMethodCache(clazz);
      globalClassToPublicMethodCache.put(clazz, new SoftReference(methods));
    }
    
    return methods;
  }

  /**
   * Same get-or-build pattern as getClassDeclaredMethodCache, over the public methods the class
   * itself declares.
   */
  private static PublicDeclaredMethodCache getClassPublicDeclaredMethodCache(Class clazz) throws ClassNotFoundException {
    SoftReference ref = (SoftReference) globalClassToPublicDeclaredMethodCache.get(clazz);
    PublicDeclaredMethodCache methods = null;
    
    if (ref != null)
      methods = (PublicDeclaredMethodCache) ref.get();
    
    if (methods == null) {
      methods = makeClassPublicDeclaredMethodCache(clazz);
      globalClassToPublicDeclaredMethodCache.put(clazz, new SoftReference(methods));
    }
    
    return methods;
  }

  /**
   * Builds the declared-method index from the class descriptor and the live declared methods.
   * Without aliases, the index keeps only the live methods the descriptor knows by name and
   * descriptor string, and its alias map is empty. With aliases, the live class is merged with the
   * descriptor's source class as traced below.
   */
  private static MethodIndex makeClassDeclaredMethodCache(Class clazz) throws ClassNotFoundException {
    PerfTimer timer = PerfTimer.startTimer("makeClassDeclaredMethodCache");
    
    try {
      ClassDescriptor descriptor = RebelRuntimes.getClassInfo(clazz);

      Method[] methods;
      InstrumentationRegistry.enter();
      try {
        methods = clazz.getDeclaredMethods();
      } finally {
        InstrumentationRegistry.exit();
      }

      if (!descriptor.hasAliases()) {
        Map methodMap = new HashMap();
        
        for (int i = 0; i < methods.length; i++) {
          // Live methods absent from the descriptor are left out of the index.
          if (descriptor.findDescriptor(methods[i].getName(), DescriptorUtil.describe(methods[i])) != null)
            methodMap.put(new MethodKey2(methods[i]), methods[i]);
        }
          
        return new MethodIndex(methodMap, new HashMap());
      }
      
      Method[] aliases;
      InstrumentationRegistry.enter();
      try {
        // Declared methods of the descriptor's source class, keyed with MethodKey2 like the live
        // ones so the two maps can be matched.
        aliases = descriptor.getSourceClass().getDeclaredMethods();
      } finally {
        InstrumentationRegistry.exit();
      }
    
      Map methodMap = new HashMap();
      Map aliasMap = new HashMap();

      for (int i = 0; i < methods.length; i++)
        methodMap.put(new MethodKey2(methods[i]), methods[i]);

      for (int i = 0; i < aliases.length; i++) {
        // Methods whose names are in excludedNames never enter the alias map.
        if (!MethodInstructionListener.excludedNames.contains(aliases[i].getName()))
          aliasMap.put(new MethodKey2(aliases[i]), aliases[i]);
      }

      // Copied before removeAll below shrinks aliasMap, so the returned alias map still holds
      // every source method, including those that are also present in the live class.
      Map aliases2 = new HashMap(aliasMap);
      // Trace: live {a, b}, source {b, c}. retainAll leaves methodMap {b: live b}, removeAll
      // leaves aliasMap {c}, and putAll gives {b: live b, c: source c}. The live-only a is
      // dropped, shared keys keep the live Method, and source-only keys get the source Method.
      methodMap.keySet().retainAll(aliasMap.keySet());
      aliasMap.keySet().removeAll(methodMap.keySet());
      methodMap.putAll(aliasMap);
    
      return new MethodIndex(methodMap, aliases2);
    } finally {
      if (timer != null)
        timer.stop();
    }
  }
  
  /**
   * Maps the public methods declared by clazz itself by MethodKey. When two of them share a key, a
   * later one replaces the kept one only if its return type is assignable to the kept one's.
   * Object foo() followed by String foo() keeps String foo(), since Object is assignable from
   * String. If neither return type is assignable to the other, the first one stays.
   */
  private static PublicDeclaredMethodCache makeClassPublicDeclaredMethodCache(Class clazz) {
    PerfTimer timer = PerfTimer.startTimer("makeClassPublicMethodCache");
    
    try {
      Map methods = new HashMap();
    
      Method[] declaredMethods = clazz.getDeclaredMethods();
    
      for (int i = 0; i < declaredMethods.length; i++) {
        Method method = declaredMethods[i];
        MethodKey key = new MethodKey(method);
        int modifiers = method.getModifiers();
        if (Modifier.isPublic(modifiers)) {
          Method uc = (Method) methods.get(key);
          // keep the method with the most specific return type
          if (uc == null || uc.getReturnType().isAssignableFrom(method.getReturnType()))
            methods.put(key, method);
        }
      }
    
      return new PublicDeclaredMethodCache(methods);
    } finally {
      if (timer != null)
        timer.stop();
    }
  }

  /**
   * Collects public methods from each class in the list returned by getClassHierarchy, in list
   * order. A key already present is never replaced, so the first class in that order that declares
   * a public method with a given key decides which Method is reported. The LinkedHashMap keeps the
   * result in that discovery order.
   */
  private static PublicMethodCache makeClassPublicMethodCache(Class clazz) {
    PerfTimer timer = PerfTimer.startTimer("makeClassPublicMethodCache");
    
    try {
      Map methods = new LinkedHashMap();

      LinkedList classes = ClassHierarchy.getClassHierarchy(clazz);
    
      while (classes.size() > 0) {
        Class cls = (Class) classes.removeFirst();
      
        Method[] declaredMethods = cls.getDeclaredMethods();

        for (int i = 0; i < declaredMethods.length; i++) {
          int modifiers = declaredMethods[i].getModifiers();
          if (Modifier.isPublic(modifiers)) {
            MethodKey key = new MethodKey(declaredMethods[i]);
            if (!methods.containsKey(key))
              methods.put(key, declaredMethods[i]);
          }
        }
      }
   
      return new PublicMethodCache(methods);
    } finally {
      if (timer != null)
        timer.stop();
    }
  }

  /**
   * Looks up init's MethodKey2 in the alias map of its class's declared-method index. The result
   * is null when there is no alias, and callers then fall back to init itself.
   */
  private static Method getMethodLastVersion(Method init) throws ClassNotFoundException {
    MethodIndex index = getClassDeclaredMethodCache(init.getDeclaringClass());
    Method m = (Method) index.getAliases().get(new MethodKey2(init));
    return m;
  }
  
  /**
   * Reads an annotation from the alias version of the method when there is one. The boolean
   * returned by isModified is ignored. Each case without a usable alias (unmanaged class,
   * descriptor without aliases, no alias entry) reads from init instead.
   */
  public static Annotation getAnnotation(Method init, Class annotationClass) throws ClassNotFoundException {
    SelectorBase selectorBase = RebelRuntimes.getRuntimeIfManaged(init.getDeclaringClass());
    if (selectorBase == null) //  we might not have any reloading
      return getAnnotationInMonitor(init, annotationClass);
    
    //ensure we are up2date
    selectorBase.isModified(init.getDeclaringClass());
    ClassDescriptor descriptor = selectorBase.getClassInfo(init.getDeclaringClass());

    if (!descriptor.hasAliases())
      return getAnnotationInMonitor(init, annotationClass);

    //after we made sure that we are up2date ask for the map now
    
    Method m = getMethodLastVersion( init);
    if (m == null)
      return getAnnotationInMonitor(init, annotationClass);

    return getAnnotationInMonitor(m, annotationClass);
  }

  /**
   * The only place the annotation is actually read, bracketed by enter and exit.
   */
  private static Annotation getAnnotationInMonitor(Method init, Class annotationClass) throws ClassNotFoundException {
    try {
      InstrumentationRegistry.enter();
      Annotation a = init.getAnnotation(annotationClass);
      return a;      
     
    } finally { 
      InstrumentationRegistry.exit(); 
    }
  }
  
  /**
   * Same flow as getAnnotation, returning the parameter annotations of the alias method when one
   * exists and those of init otherwise.
   */
  public static Annotation[][] getParameterAnnotations(Method init) throws ClassNotFoundException {
    SelectorBase selectorBase = RebelRuntimes.getRuntimeIfManaged(init.getDeclaringClass());
    if (selectorBase == null) //  we might not have any reloading
      return getParameterAnnotationsInMonitor(init );
    
    //ensure we are up2date
    selectorBase.isModified(init.getDeclaringClass());
    ClassDescriptor descriptor = selectorBase.getClassInfo(init.getDeclaringClass());

    if (!descriptor.hasAliases())
      return getParameterAnnotationsInMonitor(init );

    //after we made sure that we are up2date ask for the map now
    
    Method m = getMethodLastVersion( init);
    if (m == null)
      return getParameterAnnotationsInMonitor(init );

    return getParameterAnnotationsInMonitor(m );
  }

  private static Annotation[][] getParameterAnnotationsInMonitor(Method init) throws ClassNotFoundException {
    try {
      InstrumentationRegistry.enter();
      Annotation[][] a = init.getParameterAnnotations();
      return a;      
     
    } finally { 
      InstrumentationRegistry.exit(); 
    }
  }

  /**
   * Same flow as getAnnotation, for all annotations declared directly on the method.
   */
  public static Annotation[] getDeclaredAnnotations(Method init) throws ClassNotFoundException {
    SelectorBase selectorBase = RebelRuntimes.getRuntimeIfManaged(init.getDeclaringClass());
    if (selectorBase == null) //  we might not have any reloading
      return getDeclaredAnnotationsInMonitor(init );
    
    //ensure we are up2date
    selectorBase.isModified(init.getDeclaringClass());
    ClassDescriptor descriptor = selectorBase.getClassInfo(init.getDeclaringClass());

    if (!descriptor.hasAliases())
      return getDeclaredAnnotationsInMonitor(init );

    //after we made sure that we are up2date ask for the map now
    
    Method m = getMethodLastVersion( init);
    if (m == null)
      return getDeclaredAnnotationsInMonitor(init );

    return getDeclaredAnnotationsInMonitor(m );
  }
  
  private static Annotation[] getDeclaredAnnotationsInMonitor(Method init) throws ClassNotFoundException {
    try {
      InstrumentationRegistry.enter();
      Annotation[] a = init.getDeclaredAnnotations();
      return a;      
     
    } finally { 
      InstrumentationRegistry.exit(); 
    }
  }

  /**
   * Runs checkAndReloadClassHierarchy before reading the cache. The array comes from the cached
   * PublicMethodCache, which makeClassPublicMethodCache builds on a miss.
   */
  public static Method[] getMethods(Class clazz) throws ClassNotFoundException { 
    PerfTimer timer = PerfTimer.startTimer("getMethods");
    
    try {
      ClassHierarchy.checkAndReloadClassHierarchy(clazz);
      PublicMethodCache cache = getClassPublicMethodCache(clazz);
      return cache.getMethods();
    } finally {
      if (timer != null)
        timer.stop();
    }
  }
  
  /**
   * methods is the caller's own reflection result and is returned unchanged for unmanaged classes.
   * Managed classes get the merged index built by makeClassDeclaredMethodCache instead.
   */
  public static Method[] getDeclaredMethods(Method[] methods, Class clazz) throws ClassNotFoundException { 
    PerfTimer timer = PerfTimer.startTimer("getDeclaredMethods");
    
    try {  
      SelectorBase selectorBase = RebelRuntimes.getRuntimeIfManaged(clazz);
      
      if (selectorBase == null)
        //  we might not have any reloading
        return methods; 
      
      //ensure we are up2date
      selectorBase.isModified(clazz);
      MethodIndex index = getClassDeclaredMethodCache(clazz);
      return index.getMethods();
    } finally {
      if (timer != null)
        timer.stop();
    }
  }

  /**
   * Plain names are resolved by the JVM's own getMethod. Other names are matched by MethodKey
   * against the public methods declared by each class of the hierarchy, in list order, and the
   * first match is returned.
   */
  public static Method getMethod(Class clazz, String name, Class[] parameterTypes) throws java.lang.NoSuchMethodException, ClassNotFoundException {
    PerfTimer timer = PerfTimer.startTimer("getMethod");
    
    try {
      if (NameMangler.isPlainName(name)) {
        InstrumentationRegistry.enter();
        try {
          return clazz.getMethod(name, parameterTypes);
        } finally {
          InstrumentationRegistry.exit();
        }
      }
      
      LinkedList classes = ClassHierarchy.getClassHierarchy(clazz);
      MethodKey key = new MethodKey(name, parameterTypes);
  
      while (classes.size() > 0) {
        clazz = (Class) classes.removeFirst();
        // The boolean result of isReloadable is not used here.
        RebelRuntimes.isReloadable(clazz);
        PublicDeclaredMethodCache cache = getClassPublicDeclaredMethodCache(clazz);
        Method m = cache.getMethod(key);
        if (m != null)
          return m;
      }
      // Reached when the hierarchy list is empty or no class in it declares a matching public
      // method.
      throw new NoSuchMethodException(clazz.getName() + "." + name + DescriptorUtil2.formatParams(parameterTypes));
    } finally {
      if (timer != null)
        timer.stop();
    }
  }
    
  /**
   * m is the method found by ordinary reflection. For managed classes the index is searched by
   * name and parameter types. On a miss, a non-plain name throws NoSuchMethodException while a
   * plain name falls back to m.
   */
  public static Method getDeclaredMethod(Method m, Class clazz, String name, Class[] parameterTypes) throws java.lang.NoSuchMethodException, ClassNotFoundException {
    PerfTimer timer = PerfTimer.startTimer("getDeclaredMethod");
    
    try {
      SelectorBase selectorBase = RebelRuntimes.getRuntimeIfManaged(clazz);
      
      if (selectorBase == null)
        //  we might not have any reloading
        return m; 
      
      //ensure we are up2date
      selectorBase.isModified(clazz);
  
      MethodIndex index = getClassDeclaredMethodCache(clazz);
      Method found = index.getMethod(new MethodKey(name, parameterTypes));
      if (found == null) {
        if (!NameMangler.isPlainName(name)) 
          throw new NoSuchMethodException(clazz.getName() + "." + name + DescriptorUtil2.formatParams(parameterTypes));
        else
          return m;
      }
      return (found);
       
    } finally {
      if (timer != null)
        timer.stop();
    }
  }
  
  /**
   * Serves as the fallback when an ordinary lookup has already failed. The given exception is
   * rethrown when the class is unmanaged, when its descriptor has no aliases, or when the index
   * has no method with this name and these parameter types. Otherwise the indexed method is
   * returned.
   */
  public static Method getDeclaredMethod(NoSuchMethodException exception, Class clazz, String name, Class[] parameterTypes) throws java.lang.NoSuchMethodException, ClassNotFoundException {
    PerfTimer timer = PerfTimer.startTimer("getDeclaredMethod");
    
    try {
      SelectorBase selectorBase = RebelRuntimes.getRuntimeIfManaged(clazz);
      if (selectorBase == null) //  we might not have any reloading
        throw exception; 
      
      //ensure we are up2date
      selectorBase.isModified(clazz);
      ClassDescriptor descriptor = selectorBase.getClassInfo(clazz);
  
      if (!descriptor.hasAliases())
        throw exception;
  
      //after we made sure that we are up2date ask for the map now
      MethodIndex index = getClassDeclaredMethodCache(clazz);
      Method m = index.getMethod(new MethodKey(name, parameterTypes));
      if (m == null)
        throw exception;
      return (m);
    } finally {
      if (timer != null)
        timer.stop();
    }
  }

  /**
   * Returns descriptor that matches given method.
   */
  public static MemberDescriptor getDescriptor(Method method) throws ClassNotFoundException {
    // Returns null when the declaring class has no runtime or when its class info is not found.
    InstrumentationRegistry.enter();
    try {
      boolean isProxied = isVersioned(method);
      Class declaring = method.getDeclaringClass( );
      
      // isModified() is not called here, so no reload is triggered
      SelectorBase rt=RebelRuntimes.getRuntimeFor(declaring);
      if (rt == null)
        return null;
    
      String className;

      // A versioned class name is cut at the first $$M$, and dots become slashes to match the
      // internal name, so com.a.Foo$$M$x becomes com/a/Foo.
      if (isProxied) {
        int index = declaring.getName().indexOf( "$$M$");
        className = declaring.getName().substring( 0, index).replace('.', '/');
      } else {
        className = declaring.getName().replace('.', '/');
      }

      ClassDescriptor descriptor = rt.findClassInfo(className);
      if (descriptor == null)
        return null;
      
      boolean hasAliases = descriptor.hasAliases();

      // make the signature
      Class[] types = method.getParameterTypes( );
      // For a versioned method whose name is not a static name, the first parameter is left out of
      // the signature, in line with getParameterTypes dropping the leading parameter of such
      // methods.
      int startPos = isProxied && !NameMangler.isStaticName(method.getName()) ? 1 : 0;
      // The signature is '(' plus each parameter's descriptor, then ')' plus the return type's
      // descriptor; findEntry and findDescriptor look methods up by this string and the name.
      StringBuffer sbSignature = new StringBuffer("(");
      for (int i = startPos; i < types.length; i++)
        sbSignature.append(DescriptorUtil.toDescriptor( types[i]));
      sbSignature.append(')');
      sbSignature.append(DescriptorUtil.toDescriptor( method.getReturnType( )));
      
      String signature = sbSignature.toString( );
      String name = method.getName( );

      // With aliases, the matching entry is found first and then converted; a missing entry gives
      // null.
      if (hasAliases) {
        MethodEntry srcEntry = descriptor.findEntry(name, signature);
        
        if (srcEntry == null)
          return null;
        
        return srcEntry.toDescriptor();
      } else {
        return descriptor.findDescriptor(name, signature);
      }
    }
    finally {
      InstrumentationRegistry.exit();
    }
  }
  
  /**
   * True when NameMangler.isVersionedClass accepts the declaring class's name.
   */
  public static boolean isVersioned(Method method) {
    InstrumentationRegistry.enter();
    try {
      return NameMangler.isVersionedClass(method.getDeclaringClass().getName());
    } finally {
      InstrumentationRegistry.exit();
    }
  }


  public static boolean isAbstract(Method method) {
    return Modifier.isAbstract(method.getModifiers());
  }
  
  /**
   * Applies Java access rules by hand before making a non-public method of a rebel class
   * accessible. Methods of other classes, public methods and methods that are already accessible
   * return at once. The caller is taken from the stack at depth 3 for the declaring class's
   * loader, and nothing is changed if none is found. Each failed check throws
   * IllegalAccessException.
   */
  public static void checkAndSetAccessibility(Method method, Object obj) throws Throwable {
    if (!RebelRuntimes.isRebelClass(method.getDeclaringClass()))
      // This is not our class, just return.
      return;

    if (Modifier.isPublic(method.getModifiers()))
      return;

    if (method.isAccessible())
      return;

    Class caller = ClassHierarchy.getCaller(3, method.getDeclaringClass().getClassLoader());
    
    if (caller == null) 
      // no caller found for this class loader
      return;

    if (!MemberResolver.isClassAccessible(caller, method.getDeclaringClass()))
      throw new IllegalAccessException("Class " + caller.getName() + " can not access " + method.getDeclaringClass().getName() + "!");

    if (Modifier.isPrivate(method.getModifiers()) && caller != method.getDeclaringClass()) {
      throw new IllegalAccessException("Class " + caller.getName() + " can not access the member '" + method.getName() + "' of class " + method.getDeclaringClass().getName() + " with modifiers \"private\"!");
    }

    // A private method reaches this check only when the caller is the declaring class, which is in
    // its own package. This branch therefore rejects package-private methods called from another
    // package.
    if (!Modifier.isProtected(method.getModifiers()) && !MemberResolver.isSamePackage(caller, method.getDeclaringClass())) {
      throw new IllegalAccessException("Class " + caller.getName() + " can not access the member '" + method.getName() + "' of class " + method.getDeclaringClass().getName() + " with modifiers \"package\"!");
    }

    // Protected access from another package needs a caller that is a subclass. For instance
    // methods, obj must also be an instance of the caller's class, and a null obj fails.
    if (Modifier.isProtected(method.getModifiers()) && !MemberResolver.isSamePackage(caller, method.getDeclaringClass())) {
      if (!method.getDeclaringClass().isAssignableFrom(caller)) {
        throw new IllegalAccessException("Class " + caller.getName() + " can not access the member '" + method.getName() + "' of class " + method.getDeclaringClass().getName() + " with modifiers \"protected\"!");
      }
      // If the method is not static, a protected method can only be
      // accessed through an instance of the caller or a subclass.
      if (!Modifier.isStatic(method.getModifiers()) && (obj == null || !(caller.isInstance(obj)))) {
        throw new IllegalAccessException("Class " + caller.getName() + " can not access the member '" + method.getName() + "' of class " + method.getDeclaringClass().getName() + " with modifiers \"protected\"!");
      }
    }

    // Reached only after every check has passed.
    method.setAccessible(true);
  }

  /**
   * Formats the numeric index with SelectorUtil.formatIndex and delegates to the String overload.
   */
  public static NoSuchMethodError resolveSelectorError(NoSuchMethodError e, String className, int methodIndex) {
    return resolveSelectorError(e, className, SelectorUtil.formatIndex(new Integer(methodIndex)));
  }

  /**
   * An error whose message is null, mentions any of the four selector method names, or already
   * equals className.methodIndex is replaced by a new error with the message
   * className.methodIndex. Other errors are returned unchanged.
   */
  public static NoSuchMethodError resolveSelectorError(NoSuchMethodError e, String className, String methodIndex) {
    String newStr = className + '.' + methodIndex;

    String msg = e.getMessage( );
    if (
      msg == null ||
      msg.indexOf("__jr_selector__") != -1 ||
      msg.indexOf("__jr_static_selector__") != -1 ||
      msg.indexOf("__jr_init_selector__") != -1 ||
      msg.indexOf("__jr_super_selector__") != -1 ||
      msg.equals(newStr)
    ) {
      return new NoSuchMethodError(newStr);
    }

    return e;
  }
  
  /**
   * Invokes me on obj. First it tries a method with the same name and parameter types declared on
   * obj's runtime class (or on the declaring class when obj is null), then on each superclass, and
   * invokes the first one found. When none exists, it invokes the declaring class's selector
   * method instead, passing the selector name built from the method name and descriptor plus the
   * original arguments.
   */
  public static Object invoke(Method me, Object obj, Object[] args) throws Throwable {
    SelectorBase rc = RebelRuntimes.getRuntimeFor( me.getDeclaringClass( ));

    Class type = me.getDeclaringClass( );
    Class[] params = me.getParameterTypes( );
    String name = me.getName( );
    String desc = DescriptorUtil.describe( me);
    boolean isStatic = Modifier.isStatic( me.getModifiers( ));
    
    Method selector;
    InstrumentationRegistry.enter();
    try {
      Class cls = (obj == null) ? type : obj.getClass( );
      
      // NoSuchMethodException is swallowed so the search can move to the superclass; exceptions
      // thrown by invoke itself propagate.
      while (cls != null) {
        try {
          Method m = cls.getDeclaredMethod( name, params);
          return m.invoke( obj, args);
        }
        catch (NoSuchMethodException e) {}
        
        cls = cls.getSuperclass( );
      }
    
      // Static methods use __jr_static_selector__ and others __jr_selector__. The parameter types
      // are parsed from the descriptor string and then passed through DescriptorUtil2.prependClass
      // with the runtime's class loader.
      selector = type.getDeclaredMethod(
        isStatic ? "__jr_static_selector__" : "__jr_selector__", 
        DescriptorUtil2.prependClass(
          DescriptorUtil.parseType( "(I[Ljava/lang/Object;)Ljava/lang/Object;"), rc.getClassLoader( )
        )
      );
    }
    finally {
      InstrumentationRegistry.exit();
    }
    // Called after exit, so the selector runs outside the enter and exit bracket.
    return selector.invoke( obj, SelectorUtil.selectorName( name, desc), args);
  }

  /**
   * Prefers the modifiers recorded in the member descriptor, and falls back to reflection only
   * when getDescriptor returns null.
   */
  public static int getModifiers(Method me) throws ClassNotFoundException {
    MemberDescriptor desc = getDescriptor( me);
    
    if (desc == null) {
      try {
          InstrumentationRegistry.enter();
          return me.getModifiers( );
      }
      finally {
          InstrumentationRegistry.exit();
      }
    }
    else {
      return desc.getModifiers( );
    }
  }

  public static boolean isSynthetic(Method me) throws ClassNotFoundException {
    // 0x1000 is the ACC_SYNTHETIC access flag of the JVM class file format.
    return ((getModifiers( me) & 0x1000) != 0);
  }
  
  /**
   * Class names without $$M$ return type itself. Otherwise everything from the first $$M$ is
   * stripped and the remaining name is loaded through type's class loader.
   */
  public static Class getDeclaringClass(Class type, java.lang.reflect.Method me) throws ClassNotFoundException {
    String name = type.getName( );
      
    int index = name.indexOf("$$M$");
    if (index == -1) {
      return type;
    }
    else {
      return type.getClassLoader( ).loadClass(name.substring(0, index));
    }
  }
  
  /**
   * Removes a trailing __RS__ and interns the rest, so foo__RS__ becomes foo. Interning lets the
   * result match other interned names by identity, which is how equals compares method names.
   */
  public static String getName(String name, java.lang.reflect.Method mHost) throws ClassNotFoundException {
    if (!name.endsWith( "__RS__")) {
      return name;
    }
    else {
      return name.substring(0, name.length( ) - "__RS__".length( )).intern( );
    }
  }

  /**
   * Methods with a name that isStaticName accepts, and abstract and native methods, keep all their
   * parameter types; others drop the first, so (Foo, int, String) becomes (int, String). A method
   * of the second kind with no parameters makes the array size -1, which throws
   * NegativeArraySizeException.
   */
  public static Class[] getParameterTypes(Method mHost) throws ClassNotFoundException {
    boolean isStatic;
    Class[] params;
        
    try {
      InstrumentationRegistry.enter();
      isStatic = NameMangler.isStaticName(mHost.getName( ));
      params = mHost.getParameterTypes( );
    }
    finally {
      InstrumentationRegistry.exit();
    }
        
    if (
      isStatic ||
      Modifier.isAbstract( mHost.getModifiers( ))||
      Modifier.isNative( mHost.getModifiers( ))
    ) {
      return params;
    }
    else {
      Class[] noThis = new Class[params.length - 1];
      System.arraycopy( params, 1, noThis, 0, noThis.length);
      return noThis;
    }
  }

  /**
   * Formats the method in the style of Method.toString: masked modifiers, return type, declaring
   * class, name, comma-separated parameter types and thrown exceptions. Any exception while
   * formatting yields "<" + exception + ">" instead.
   */
  public static String toString(Method me) {
    try {
      StringBuffer buffer = new StringBuffer();
      // Only the eight listed modifier flags are printed; any other bits are masked off.
      int mod = me.getModifiers() & (
        java.lang.reflect.Modifier.PUBLIC|
        java.lang.reflect.Modifier.PRIVATE|
        java.lang.reflect.Modifier.PROTECTED|
        java.lang.reflect.Modifier.STATIC|
        java.lang.reflect.Modifier.FINAL|
        java.lang.reflect.Modifier.SYNCHRONIZED|
        java.lang.reflect.Modifier.NATIVE|
        java.lang.reflect.Modifier.ABSTRACT
      );
      if (mod != 0) buffer.append(java.lang.reflect.Modifier.toString(mod)).append(" ");
      buffer.append(ClassHierarchy.getTypeName(me.getReturnType())).append(" ");
      buffer.append(ClassHierarchy.getTypeName(me.getDeclaringClass())).append(".");
      buffer.append(me.getName()).append("(");
      Class[] args = me.getParameterTypes();
      for (int i = 0; i < args.length; i++) {
        buffer.append(ClassHierarchy.getTypeName(args[i]));
        if (i < args.length-1) buffer.append(",");
      }
      buffer.append(")");
      Class[] exps = me.getExceptionTypes();
      if (exps.length > 0) {
        buffer.append(" throws ");
        for (int i = 0; i < exps.length; i++) {
          buffer.append(exps[i].getName());
          if (i < exps.length-1) buffer.append(",");
        }
      }
      return buffer.toString();
    } catch (Exception e) {
      return "<" + e + ">";
    }
  }

  /**
   * Combines only the declaring-class name and the method name, so overloads share a hash. This
   * stays consistent with equals, which requires both to match.
   */
  public static int hashCode(Method me) {
    return me.getDeclaringClass().getName().hashCode() ^ me.getName().hashCode();
  }

  /**
   * Declaring class and name are compared by identity, return types with equals, and parameter
   * types element by element by identity. A different parameter count returns false.
   */
  public static boolean equals(Method me1, Object that) {
    if ((that == null) || !(that instanceof Method)) return false;
    Method me2 = (Method)that;
    
    if ((me1.getDeclaringClass() != me2.getDeclaringClass()) 
      || (me1.getName() != me2.getName())) return false;
    if (!me1.getReturnType().equals(me2.getReturnType())) return false;
    Class[] parameters1 = me1.getParameterTypes();
    Class[] parameters2 = me2.getParameterTypes();
    if (parameters1.length != parameters2.length) return false;
    for (int i = 0; i < parameters1.length; i++) {
      if (parameters1[i] != parameters2[i]) return false;
    }
    
    return true;
  }
}
