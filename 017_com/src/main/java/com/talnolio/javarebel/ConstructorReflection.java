package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Reflection replacements for Constructor queries. Classes without a ClassCatalog runtime, or not
 * reset, fall through to the JVM's own reflection; reset classes are answered from the newest
 * class version.
 */
public abstract class ConstructorReflection {

  private static final RebelLogger logger = RebelLogger.getInstance("Core");

  /** Maps class objects to soft references of ConstructorCache objects:
   * This is used to cache the constructor info of a
   * managed class.
   */
  private static final Map constructorCache = Collections.synchronizedMap(new WeakHashMap());

  /** The cachedConstructor field of class Class, or null if the JVM has none.
   */
  private static final Field cachedConstructorField = findCachedConstructorField();

  /**
   * Must stay without an initializer: static initializers run in textual order, so one here would
   * overwrite the value findCachedConstructorField stored while cachedConstructorField was being
   * set.
   */
  static Class classClass; // kept as field to avoid unnecessary object allocation

  static {
    // Registered once, when this class is first initialized.
    ReloaderFactory.getInstance().addClassReloadListener(new ClassRemovalListener());
  }

  /** Finds the field in class Class to use as a hint to clear the caches.
   */
  private static Field findCachedConstructorField() {
    Field f = null;
    try {
      Class c = classClass;

      if (c == null) {
        // Yields Class.class through an array's component type, without a class literal.
        classClass = c = ( new Class[0]).getClass().getComponentType();
      }

      // Only NoSuchFieldException is caught; when the field is absent the result stays null.
      f = c.getDeclaredField("cachedConstructor");
      f.setAccessible(true);
    } catch(NoSuchFieldException e) {
      // field absent on this JVM
    }
    return f;
  }

  /**
   * Builds the constructor table for cls. A reset class on a capable JVM merges old and new
   * constructors by parameter types; otherwise only constructors whose descriptor is in the first
   * class version are kept.
   */
  private static ConstructorCache buildConstructorCache(ClassFileEntry cfe, Class cls) throws ClassNotFoundException {

    PerfTimer timer = PerfTimer.createStopWatch("makeClassConstructorCache");
    
    ReflectionPerfReporter.countConstructorCached();   
    
    try {
      RebelState.enter();
      int rs = RebelState.enterAccessCheck();
      Constructor[] legacy;
      // Each enter is matched by its exit in the finally, so the state is restored even when
      // getDeclaredConstructors throws.
      try {
        legacy = cls.getDeclaredConstructors();
      } finally {
        RebelState.exit();
        RebelState.exitAccessCheck(rs);
      }

      if (cfe.getReset() && (JvmCapabilities.isUnverifiableAvailable() || JvmCapabilities.isFullCapabilityAvailable())) {

          Constructor[] modified = cfe.loadRuntimeClass().getDeclaredConstructors();

          // Example: legacy (), (int) and modified (int), (String) give map (int) -> legacy
          // constructor, (String) -> modified one; () is dropped as the new version lacks it.
          // Legacy keys come first, new ones after, each in declaration order.
          Map map = new LinkedHashMap();
          Map vmap = new LinkedHashMap();
          for (int i = 0; i < legacy.length; i++) {
            map.put(new ParameterTypesKey(legacy[i]), legacy[i]);
          }
          for (int i = 0; i < modified.length; i++) {
            vmap.put(new ParameterTypesKey(modified[i]), modified[i]);
          }

          // Must be taken before the removeAll below strips the shared keys from vmap.
          LinkedHashMap vmapCopy = new LinkedHashMap(vmap); // save a copy for just the versioned constructors

          // Remove obsolete constructors:
          // get map keys intersection
          map.keySet().retainAll(vmap.keySet());
          vmap.keySet().removeAll(map.keySet());
          // add the constructors that exist only in the new version
          map.putAll(vmap);

          // vmapCopy keeps every modified constructor, including those whose legacy counterpart
          // stays in map.
          return new ConstructorCache(map, vmapCopy);

      } else {
        // keeps only the constructors known to the original class file
        Map _legacy = new LinkedHashMap();
        for (int i = 0; i < legacy.length; i++) {
          // Constructors without a matching descriptor in the first class version are left out of
          // the table.
          if (cfe.getFirstClass().getConstructor(TypeDescriptor.getConstructorDescriptor(legacy[i])) != null) {
            _legacy.put(new ParameterTypesKey(legacy[i]), legacy[i]);
          }
        }
        return new ConstructorCache(_legacy, new HashMap()); // don't keep a real copy if no versioned methods
      }
    } finally {
    	if (timer!=null) timer.stop();
    }
  }

  /**
   * A missing entry and a cleared soft reference both cause a rebuild. Two threads missing
   * together each build a table, and the later put wins.
   */
  private static ConstructorCache getConstructorCache(ClassFileEntry cfe, Class cls) throws ClassNotFoundException {
    ConstructorCache cc;
    SoftReference sr = (SoftReference)constructorCache.get(cls);

    if (sr != null) {
      cc = (ConstructorCache)sr.get();
    } else {
      cc = null;
    }

    if (cc == null) {
      cc = buildConstructorCache(cfe, cls);
      constructorCache.put(cls, new SoftReference(cc));
    }
    return cc;
  }

  /**
   * Same lookup as getConstructorCache, but the ClassFileEntry is fetched from pageCache only on a
   * miss.
   */
  private static ConstructorCache getConstructorCacheForLoader(ClassCatalog pageCache, Class cls) throws ClassNotFoundException {
    ConstructorCache cc;
    SoftReference sr = (SoftReference)constructorCache.get(cls);

    if (sr != null) {
      cc = (ConstructorCache)sr.get();
    } else {
      cc = null;
    }

    if (cc == null) {
      cc = buildConstructorCache(pageCache.getClassInfo(cls), cls);
      constructorCache.put(cls, new SoftReference(cc));
    }
    return cc;
  }

  private static Constructor findMatchingConstructor(ClassFileEntry cfe, Constructor added) throws ClassNotFoundException {
    // Matched by parameter types alone; null when the table has no such signature.
    return (Constructor)getConstructorCache(cfe, added.getDeclaringClass()).getSignatureIndex().get(new ParameterTypesKey(added));
  }

  /**
   * Shared pattern of the annotation, exception and generic queries: no runtime or no reset uses
   * base as is; otherwise the constructor with the same parameter types in the table is asked,
   * falling back to base when none matches.
   */
  public static Annotation getAnnotation(Constructor base, Class annotation) throws ClassNotFoundException {
    ClassCatalog pageCache = RebelClassUtil.getRuntimeFor(base.getDeclaringClass());
    if (pageCache == null) {
      return getAnnotationInMonitor(base, annotation);
    }

    RebelClassUtil.finalizeReload(pageCache, base.getDeclaringClass());
    ClassFileEntry cfe = pageCache.getClassInfo(base.getDeclaringClass());
    if (!cfe.getReset()) {
      return getAnnotationInMonitor(base, annotation);
    }

    // find match
    Constructor added = findMatchingConstructor(cfe, base);
    if (added == null) {
      // for whatever reason we cannot find this method for new class
      return getAnnotationInMonitor(base, annotation);
    }

    return getAnnotationInMonitor(added, annotation);
  }

  private static Annotation getAnnotationInMonitor(Constructor base, Class annotation) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return base.getAnnotation(annotation);
    } finally {
      RebelState.exit();
    }
  }

  public static Annotation[] getDeclaredAnnotations(Constructor base) throws ClassNotFoundException {
    ClassCatalog pageCache = RebelClassUtil.getRuntimeFor(base.getDeclaringClass());
    if (pageCache == null) {
      return getDeclaredAnnotationsInMonitor(base);
    }

    RebelClassUtil.finalizeReload(pageCache, base.getDeclaringClass());
    ClassFileEntry cfe = pageCache.getClassInfo(base.getDeclaringClass());
    if (!cfe.getReset()) {
      return getDeclaredAnnotationsInMonitor(base);
    }

    // find match
    Constructor added = findMatchingConstructor(cfe, base);
    if (added == null) {
      // for whatever reason we cannot find this method for new class
      return getDeclaredAnnotationsInMonitor(base);
    }

    return getDeclaredAnnotationsInMonitor(added);
  }

  private static Annotation[] getDeclaredAnnotationsInMonitor(Constructor base) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return base.getDeclaredAnnotations();
    } finally {
      RebelState.exit();
    }
  }

  public static Annotation[][] getParameterAnnotations(Constructor base) throws ClassNotFoundException {
    ClassCatalog pageCache = RebelClassUtil.getRuntimeFor(base.getDeclaringClass());
    if (pageCache == null) {
      return getParameterAnnotationsInMonitor(base);
    }

    RebelClassUtil.finalizeReload(pageCache, base.getDeclaringClass());
    ClassFileEntry cfe = pageCache.getClassInfo(base.getDeclaringClass());
    if (!cfe.getReset()) {
      return getParameterAnnotationsInMonitor(base);
    }

    // find match
    Constructor added = findMatchingConstructor(cfe, base);
    if (added == null) {
      // for whatever reason we cannot find this method for new class
      return getParameterAnnotationsInMonitor(base);
    }

    return getParameterAnnotationsInMonitor(added);
  }

  private static Annotation[][] getParameterAnnotationsInMonitor(Constructor base) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return base.getParameterAnnotations();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Returns null when the class has no runtime, unlike getDeclaredConstructors, which returns its
   * original array. Parameter types must match exactly.
   */
  public static Constructor getDeclaredConstructor(Class cls, Class[] ct) throws ClassNotFoundException, NoSuchMethodException {

    PerfTimer timer = PerfTimer.createStopWatch("getDeclaredConstructor");
    ReflectionPerfReporter.countConstructorCall();
    try {
      ClassCatalog runtime = RebelClassUtil.getRuntimeFor(cls);
      if (runtime == null) {
        // no supported runtime for this user classloader:
        return null;
      }

      RebelClassUtil.finalizeReload(runtime, cls);

      Constructor result = (Constructor) getConstructorCacheForLoader(runtime, cls).getConstructors().get(new ParameterTypesKey(ct));
      if(result == null){
          throw new NoSuchMethodException(cls.getName() + "." + "<init>" + TypeUtil.formatClassParams(ct));
      }

      return result;
    } finally {
      if (timer!=null) timer.stop();
    }
  }

  public static Constructor[] getDeclaredConstructors(Constructor[] original, Class cls)
      throws ClassNotFoundException, NoSuchMethodException {

	  PerfTimer timer = PerfTimer.createStopWatch("getDeclaredConstructors");
	  ReflectionPerfReporter.countConstructorCall();
	  try {
		  ClassCatalog runtime = RebelClassUtil.getRuntimeFor(cls);
		  if (runtime == null) {
			  // no supported runtime for this user classloader:
			  return original;
		  }

		  RebelClassUtil.finalizeReload(runtime, cls);

		  return getConstructorCacheForLoader(runtime, cls).toConstructorArray();

	  } finally {
	      if (timer!=null) timer.stop();
	  }
  }

  /**
   * For managed classes only constructors declared by cls count, and a non-public one is reported
   * as missing, as with Class.getConstructor.
   */
  public static Constructor getConstructor(Class cls, Class[] ct)
      throws ClassNotFoundException, NoSuchMethodException {

	  PerfTimer timer = PerfTimer.createStopWatch("getConstructor");
	  ReflectionPerfReporter.countConstructorCall();
	  try {

		  // Normally most Constructors are not modified, so it make sense to
		  // have a separate code path that delegates to the original:

		  if (RebelClassUtil.isManaged(cls)) {
			  // a SecurityException from getDeclaredConstructor is not a NoSuchMethodException,
			  // so it is not caught by this try-catch block
			  try {
				  Constructor con;
				  try {
					  con = cls.getDeclaredConstructor(ct);
				  } catch (NoClassDefFoundError ncdfe) {
					  // A missing parameter type is logged with its class name and the error is
					  // rethrown unchanged.
					  String error = "Could not get constructor <init>" +
					                 TypeUtil.formatClassParams(ct) + " for " + RebelJarUtil.identityToString(cls) +
					                 ": Missing parameter type '" + ReflectionHelper3.getClassName(ncdfe) + "'";
					  logger.error(error, ncdfe);
					  throw ncdfe;
				  }
				  if (Modifier.isPublic(con.getModifiers())) {
					  return con;
				  }
			  } catch (NoSuchMethodException e) { /* fall through to the exception below */ }
			  // Reached both when no constructor has these types and when the one found is not
			  // public.
			  throw new NoSuchMethodException(cls.getName() + "." + "<init>" + TypeUtil.formatClassParams(ct));
		  } else {
			  RebelState.enter();
			  try {
				  return (Constructor)cls.getConstructor(ct);
			  } finally {
				  RebelState.exit();
			  }
		  }
	  } finally {
	      if (timer!=null) timer.stop();
	  }
  }

  public static void checkAndReload(Class cls) {
	  PerfTimer timer = PerfTimer.createStopWatch("checkAndReloadClassIfProxy");

	  try {
		  RebelClassUtil.hasChanged(cls);
	  } finally {
      if (timer!=null) timer.stop();
    }
  }

  /**
   * Returns the accessible no-argument constructor of a reset managed class,
   * or null to let the JVM handle the instantiation.
   * @param clazz
   */
  public static Constructor getConstructorForNewInstance(Class clazz) throws InstantiationException {
    ClassFileEntry cfe = RebelClassUtil.getRebelClass(clazz);

    if (cfe == null || !cfe.getReset()) {
      return null;
    }

    try {
      // Any no-argument constructor qualifies, whatever its modifiers; a reset class without one
      // fails with InstantiationException instead of returning null.
      Constructor constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor;
    } catch (NoSuchMethodException ex) {
      throw new InstantiationException(clazz.getName());
    }
  }

  /**
   * Returns null for unmanaged classes, leaving creation to the caller. A missing no-argument
   * constructor becomes InstantiationException, and an exception from the constructor body is
   * rethrown unwrapped, as Class.newInstance does.
   */
  public static Object newInstance(Class clazz) throws InstantiationException, Throwable {

    if (RebelClassUtil.isManaged(clazz)) {
      try {
        Constructor con = clazz.getDeclaredConstructor();
        checkAndSetAccessibility(con, 5);
        return con.newInstance();
      } catch (NoSuchMethodException ex) {
        throw new InstantiationException(clazz.getName());
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    // Class not managed: let java handle it
    return null;
  }

  /**
   * Get the original public constructors or modified ones if there are any.
   * @param cls
   */
  public static Constructor[] getConstructors(Class cls)
      throws ClassNotFoundException, NoSuchMethodException {
	  // Managed classes yield their public declared constructors in declaration order; others use
	  // Class.getConstructors.
	  PerfTimer timer = PerfTimer.createStopWatch("getConstructors");
	  ReflectionPerfReporter.countConstructorCall();
	  try {
		  if (RebelClassUtil.isManaged(cls)) {
			  List list = new ArrayList();
			  int s = RebelState.enterAccessCheck();
			  Constructor[] dc;
			  try {
				  dc = cls.getDeclaredConstructors();
			  } catch (NoClassDefFoundError e) {
				  String error = "Could not get constructors for " + RebelJarUtil.identityToString(cls) +
				                 ": Missing parameter type '" + ReflectionHelper3.getClassName(e) + "'";
				  logger.error(error, e);
				  throw e;
			  } finally {
				  RebelState.exitAccessCheck(s);
			  }

			  for (int i = 0; i < dc.length; i++) {
				  Constructor dm = dc[i];
				  if (Modifier.isPublic(dm.getModifiers())) {
					  list.add(dm);
				  }
			  }
			  return (Constructor[]) list.toArray(new Constructor[list.size()]);
		  } else {
			  RebelState.enter();
			  try {
				  return cls.getConstructors();
			  } finally {
				  RebelState.exit();
			  }
		  }
	  } finally {
		  if (timer !=null) timer.stop();
	  }
  }

  public static void checkAndSetAccessibility(final Constructor con) throws Throwable {
    checkAndSetAccessibility(con, 4);
  }

  /**
   * Emulates native Java reflection calls by doing access checks.
   * NB this depends on implementation details of native reflection mechanism
   * that might change in newer releases.
   */
  public static void checkAndSetAccessibility(final Constructor con, int level) throws Throwable {
    if (con.isAccessible()) {
      // Don't care, will be accessible.
      return;
    }

    Class cls = con.getDeclaringClass();
    if (!RebelClassUtil.isManaged(cls)) {
      // Class is not managed: standard Java reflection behaviour
      // will be fine here.
      return;
    }

    int mod = con.getModifiers();
    int cmod = ReflectionHelper3.getModifiers(cls);

    if ((Modifier.isPublic(mod)) && (Modifier.isPublic(cmod))) {
      // The java runtime would allow this anyway:
      return;
    }

    // With no caller found the method returns without setting the accessible flag, so later calls
    // repeat these checks.
    Class caller = ReflectionHelper3.getCaller(level, con.getDeclaringClass().getClassLoader(), false);

    if (caller == null) {
      return;// Do nothing.
    }

    // The caller must first be able to reach cls itself; only then are the member modifiers
    // checked.
    if (!ReflectionHelper3.isAccessibleClass(caller, cls)) {
      throw new IllegalAccessException("Class<?> "+ caller.getName() +" can not access " +
          cls.getName() + "!");
    }

    if (!Modifier.isPublic(mod)) {
      // Private needs the declaring class itself, so even its nested classes are refused;
      // package-private needs the same package; protected needs the same package or a subclass of
      // cls.
      if (Modifier.isPrivate(mod)) {
        if (caller != con.getDeclaringClass()) {
          throw new IllegalAccessException("Class<?> "+ caller.getName() + " can not access the member" +
              " '" + con.getName() +"' of class " + cls.getName() +" with modifiers \"private\"!");
        }
      } else if (!Modifier.isProtected(mod) &&
          !ReflectionMemberResolver.isSamePackage(caller,con.getDeclaringClass())) {
        throw new IllegalAccessException("Class<?> "+ caller.getName() + " can not access the member" +
            " '" + con.getName() +"' of class " + cls.getName() +" with modifiers \"package\"!");
      } else {
        if (Modifier.isProtected(mod)) {
          // package or type of constructor classes assignable from the caller class
          if (!ReflectionMemberResolver.isSamePackage(caller, con.getDeclaringClass()) &&
              !cls.isAssignableFrom(caller)) {
            throw new IllegalAccessException("Class<?> "+ caller.getName() + " can not access the member" +
                " '" + con.getName() +"' of class " + cls.getName() +" with modifiers \"protected\"!");
          }
        }
      }
    }

    // Once set, the isAccessible check at the top returns early, so these checks run once per
    // Constructor object.
    con.setAccessible(true);
    return;
  }


  /**
   * If the class still declares a constructor with these parameter types, the JVM invokes it
   * directly; otherwise the arguments are checked and converted here and the instance is built
   * through generated entry points.
   */
  public static Object newInstance(Constructor constructor, Object[] paramValues) throws Throwable {

      PerfTimer timer = PerfTimer.createStopWatch("newInstance");
      try 
      {
		      ClassCatalog runtime = RebelClassUtil.getRuntimeFor(constructor.getDeclaringClass());


		      // Ensure java.lang.reflect.Constructor.newInstance() does all necessary checks and conversions:
		      Class cls = constructor.getDeclaringClass();
		      Class[] ct = constructor.getParameterTypes();

		      // Taken from the requested constructor before the lookup, so it names the member
		      // even when the class no longer declares it.
		      String druid_hack_case_id = TypeDescriptor.getConstructorDescriptor(constructor);

		      RebelState.enter();
		      try {
			      Constructor declared = cls.getDeclaredConstructor(ct);
			      // Stopped before invoking, so the time excludes the constructor body.
			      if(timer != null) timer.stop();
			      return declared.newInstance(paramValues);
		      } catch (NoSuchMethodException ex) {
			      // The constructor was removed or its parameters modified, so we have to do the
			      // parameter checks and conversions ourselves.

			      if (((paramValues != null) && (ct.length != paramValues.length)) ||
			          ((paramValues == null) && (ct.length > 0))) {
				      // A null argument array is accepted only for zero parameters. Example: two
				      // parameter types with a one-element array throw here.
				      throw new IllegalArgumentException("wrong number of arguments");
			      }
			      boolean isCloned = false;
			      for (int i=0;i<ct.length;i++) {
				      // Primitive parameters accept any boxed value that convertPrimitive maps to
				      // the parameter type.
				      if ((paramValues[i] != null) && (ct[i].isPrimitive())) {
					      Object o = TypeUtil.convertPrimitive(paramValues[i], ct[i]);
					      if (o == null) {
						      throw new IllegalArgumentException("argument type mismatch");
					      }
					      if (paramValues[i] != o) {
						      // The caller's array is copied once, on the first converted value,
						      // and is never written to.
						      if (!isCloned) {
							      // copy before modifying the caller's array
							      Object[] temp = new Object[paramValues.length];
							      System.arraycopy(paramValues, 0, temp, 0, paramValues.length);
							      isCloned = true;
							      paramValues = temp;
						      }
						      paramValues[i] = o;
					      }
				      } else {
					      if ((paramValues[i] != null) && !ct[i].isInstance(paramValues[i])) {
						      throw new IllegalArgumentException("argument type mismatch");
					      }
				      }
			      }

			      // Full capability uses one constructor taking the CONSTRUCTOR_SIGNATURE argument
			      // types; otherwise __jr_new__ creates the object and the init selector method,
			      // taking an int id and an Object array, runs the body.
			      if (JvmCapabilities.isFullCapabilityAvailable()) {
				      Constructor init = cls.getDeclaredConstructor(TypeUtil.loadClasses(TypeDescriptor.getArgumentTypes(ReservedNames.CONSTRUCTOR_DESC), runtime.getClassLoader()));
				      init.setAccessible(true);
				      if(timer != null) timer.stop();
				      return init.newInstance(new Object[] { null, SymbolTable.indexOf("<init>", druid_hack_case_id), paramValues });
			      } else {
				      Method newInstance = cls.getDeclaredMethod("__jr_new__", (Class[]) null);
				      newInstance.setAccessible(true);
				      Object p = newInstance.invoke(null, (Object[]) null);

				      Method initInstance = cls.getDeclaredMethod(RebelNames.makeInitSelector(TypeDescriptor.getInternalName(cls)),
				          TypeUtil.loadClasses(TypeDescriptor.getArgumentTypes("(I[Ljava/lang/Object;)V"), runtime.getClassLoader()));
				      initInstance.setAccessible(true);
				      if(timer != null) timer.stop();
				      initInstance.invoke(p, new Object[] { SymbolTable.indexOf("<init>", druid_hack_case_id), paramValues });
				      return p;
			      }
		      } finally {
			      RebelState.exit();
		      }
      }
      finally
      {
    	  if(timer != null) timer.stop();
      }
  }

  /**
   * Given a Constructor object, return the descriptor info for the
   * constructor as obtained from the compiled class.
   */
  static MethodInfo getConstructorDescriptor(Constructor method) throws ClassNotFoundException {
    PerfTimer timer = PerfTimer.createStopWatch("getConstructorDescriptor");
    try {
      RebelState.enter();
      String desc;
      ClassFileEntry cfe;
      try {

        boolean versioned = isVersioned(method);
        desc = TypeDescriptor.getConstructorDescriptor(method);

        Class c = method.getDeclaringClass();
        ClassCatalog runtime = RebelClassUtil.getRuntimeFor(c);
        if (runtime == null) {
            return null;
        }

        String className;

        // Example: versioned class com.a.Foo$$M$1 is looked up as com/a/Foo.
        if (versioned) {
          int p = c.getName().indexOf("$$M$");
          className = c.getName().substring(0, p).replace('.', '/');
        } else {
          className = c.getName().replace('.', '/');
        }

        cfe = runtime.getClassInfo(className);
        if (cfe == null) {
          return null;
        }
      } finally {
        RebelState.exit();
      }

      // Reset classes are answered from the latest class version, others from the first.
      if (cfe.getReset()) {
        return cfe.getLatestClass().getConstructor(desc);
      }
      return cfe.getFirstClass().getConstructor(desc);
    } finally {
      if(timer != null) timer.stop();
    }
  }

  /** Given a class, return the original class it was versioned from,
   * or the class itself if it is not versioned.
   * @param methodCls
   * @param method
   * @return the actual class that declared this constructor
   */
  public static Class getDeclaringClass(Class methodCls, Constructor method) throws ClassNotFoundException {
    String name = methodCls.getName();
    int pos = name.indexOf("$$M$");
    if (pos == -1) {
      return methodCls;
    }

    // Example: a.B$$M$2 loads a.B through the same class loader.
    return methodCls.getClassLoader().loadClass(name.substring(0, pos));
  }

  /** Extract the access flags of a constructor from the class metadata,
   *  falling back to the given value when no metadata is found.
   */
  public static int getModifiers(int base, Constructor method) throws ClassNotFoundException {
    MethodInfo baseDesc = getConstructorDescriptor(method);
    if (baseDesc == null) {
      return base;
    }
    return baseDesc.getAccess();
  }

  /** Get possibly modified parameter types from the class file.
   */
  public static Type[] getGenericParameterTypes(Type[] base, Constructor con) throws ClassNotFoundException {

    ClassCatalog pageCache = RebelClassUtil.getRuntimeFor(con.getDeclaringClass());
    if (pageCache == null) {
      return base;
    }

    RebelClassUtil.finalizeReload(pageCache, con.getDeclaringClass());
    ClassFileEntry cfe = pageCache.getClassInfo(con.getDeclaringClass());
    if (!cfe.getReset()) {
      return base;
    }

    Constructor _con = findMatchingConstructor(cfe, con);
    // _con == con means the caller already holds the current constructor, so base is kept.
    if (_con == null || _con == con) {
      return base;
    }

    return _con.getGenericParameterTypes();
  }

  /**
   * Get possibly modified constructor type parameters from the class file.
   */
  public static TypeVariable[] getTypeParameters(TypeVariable[] base, Constructor con) throws ClassNotFoundException {

    ClassCatalog pageCache = RebelClassUtil.getRuntimeFor(con.getDeclaringClass());
    if (pageCache == null) {
      return base;
    }

    RebelClassUtil.finalizeReload(pageCache, con.getDeclaringClass());
    ClassFileEntry cfe = pageCache.getClassInfo(con.getDeclaringClass());
    if (!cfe.getReset()) {
      return base;
    }

    Constructor _con = findMatchingConstructor(cfe, con);
    if (_con == null || _con == con) {
      return base;
    }

    return _con.getTypeParameters();
  }
  /**
   * Get possibly modified exception type data from the class file.
   */
  public static Class[] getExceptionTypes(Constructor con) throws ClassNotFoundException {

    ClassCatalog pageCache = RebelClassUtil.getRuntimeFor(con.getDeclaringClass());
    if (pageCache == null) {
      return getExceptionTypesInMonitor(con);
    }

    RebelClassUtil.finalizeReload(pageCache, con.getDeclaringClass());
    ClassFileEntry cfe = pageCache.getClassInfo(con.getDeclaringClass());
    if (!cfe.getReset()) {
      return getExceptionTypesInMonitor(con);
    }

    Constructor baseCon = findMatchingConstructor(cfe, con);
    if (baseCon == null) {
      // for whatever reason we cannot find this method for new class
      return getExceptionTypesInMonitor(con);
    }

    return getExceptionTypesInMonitor(baseCon);
  }

  public static Class[] getExceptionTypesInMonitor(Constructor baseCon) {
    try {
      RebelState.enter();
      return baseCon.getExceptionTypes();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Get possibly modified generic signature from the class file.
   *
   * @param base the dummy signature
   * @param con the constructor
   * @return modified signature from compiled class if any
   */
  public static String getGenericSignature(String base, Constructor con) {

    Class cls = con.getDeclaringClass();
    MethodInfo constructorInfo = null;
    // Bootstrap classes are resolved through ClassHandlerRegistry; there a constructor without
    // info yields null, while the other paths fall back to base.
    if(cls.getClassLoader() == null) {
        ClassDescriptor3 classDescriptor = ClassHandlerRegistry.find(cls);
        if( classDescriptor!= null) {
            MethodInfo bootstrapSignature =  classDescriptor.getConstructor(TypeDescriptor.getConstructorDescriptor(con));
            return bootstrapSignature != null ? bootstrapSignature.getSignature() : null;
        }
        else {
            return base;
        }
    }
    else {
        ClassCatalog pageCache = RebelClassUtil.getRuntimeFor(cls);
        if (pageCache == null) {
          // not supported loader
          return base;
        }
    
        if (isVersioned(con)) {
          return base; // we don't care about a dead class
        }
    
        ClassFileEntry clazz = pageCache.getClassInfo(cls);
        ClassDescriptor3 cs = clazz.getReset() ? clazz.getLatestClass() : clazz.getFirstClass();
        constructorInfo = cs.getConstructor(TypeDescriptor.getConstructorDescriptor(con));
        if (constructorInfo != null) {
          return constructorInfo.getSignature();
        } else {
          return base;
        }
    }
  }

  /**
   * Return the same string a normal Java Constructor would do, e.g.
   *   public java.util.Hashtable()
   */
  public static String toString(Constructor con)
  {
    // Never throws: any exception becomes the string "<" + exception + ">".
    try {
      StringBuffer sb = new StringBuffer();
      int mod = con.getModifiers() & 0x53f;
      if (mod != 0) {
        sb.append(Modifier.toString(mod)).append(" ");
      }
      sb.append(ReflectionHelper3.getTypeName(con.getDeclaringClass()));
      sb.append("(");
      Class[] params = con.getParameterTypes();
      for (int j = 0; j < params.length; j++) {
        sb.append(ReflectionHelper3.getTypeName(params[j]));
        if (j < (params.length - 1))
          sb.append(",");
      }
      sb.append(")");
      Class[] exceptions = con.getExceptionTypes();
      if (exceptions.length > 0) {
        sb.append(" throws ");
        for (int k = 0; k < exceptions.length; k++) {
          sb.append(exceptions[k].getName());
          if (k < (exceptions.length - 1))
            sb.append(",");
        }
      }
      return sb.toString();
    } catch (Exception e) {
      return "<" + e + ">";
    }
  }

  public static int hashCode(Constructor con) {
    // Depends only on the declaring class name, so all constructors of a class share one hash;
    // consistent with equals, which requires the same class.
    return con.getDeclaringClass().getName().hashCode();
  }

  /**
   * Equal when both belong to the same class object and parameter types match by identity;
   * modifiers and exception types are not compared; null or a non-Constructor gives false.
   */
  public static boolean equals(Constructor con, Object thatObj) {
    if (thatObj instanceof Constructor) {
      Constructor that = (Constructor)thatObj;

      if (con.getDeclaringClass() != that.getDeclaringClass()) {
        return false;
      } else {
          Class[] thisParams = con.getParameterTypes();
          Class[] thatParams = that.getParameterTypes();

          if (thisParams.length == thatParams.length) {
            for (int i = 0; i < thisParams.length; i++) {
              if (thisParams[i] != thatParams[i]) {
                return false;
              }
            }
            return true;
          }
      }
    }
    return false;
  }

  public static boolean isVersioned(Constructor con) {
    RebelState.enter();
    try {
      // True when the declaring class name carries the method marker.
      return RebelNames.hasMethodMarker(con.getDeclaringClass().getName());
    } finally {
      RebelState.exit();
    }
  }

  static Map getConstructorCache() {
    // Hands out the shared cache map itself, not a copy.
    return constructorCache;
  }

  static Field getCachedConstructorField() {
    return cachedConstructorField;
  }
}
