/*
 * Forwards reflective method and constructor calls to the current version of a class. The invoke
 * methods read a MetaSnapshot from a MetaHolder, cache an accessor for the current class in its
 * values array at the given index, convert receiver and arguments to that class and call it,
 * returning NO_FORWARD_MARKER whenever forwarding is not possible so the caller can run its own
 * code instead. Constructor forwarding either builds a current-version instance that shares state
 * with the given object or runs a static init method. methodInvoke and constructorNewInstance wrap
 * ordinary reflective calls and retry once against the current class on IllegalArgumentException.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import sun.reflect.ConstructorAccessor;
import sun.reflect.MethodAccessor;

public class ReflectionForwarder extends sun.reflect.a {
  /**
   * Compared by identity only, so it stays distinct from every real result, including null.
   */
  private static final Object NO_FORWARD_MARKER = new Object();

  static Object getNoForwardMarker() {
    return NO_FORWARD_MARKER;
  }

  public static boolean isNoForwarding(Object res) {
    return res == NO_FORWARD_MARKER;
  }

  /**
   * Returns null when there is no current class; the param classes are converted in place, so the
   * caller's array is changed. Any exception, including a missing method, is logged and yields
   * null.
   */
  public static MethodAccessor getAccessorWithParams(String name, Class<?> _metaClass, Class<?>[] paramClasses, Class<?> returnType) {
	if (_metaClass == null) return null;
    try {
      for (int i=0; i<paramClasses.length; i++)
        paramClasses[i] = ArgumentConverter.convertClassTo(paramClasses[i], _metaClass);
      Method m = findMethodInHierarchy(_metaClass, returnType, name, paramClasses);
      if (m == null) return null;
      return ReflectionSupport.REFLECTION_FACTORY.newMethodAccessor(m);
    } catch (Exception e) {
      RebelLogger.getInstance("Forward").error(e);
      return null;
    }
  }
  
  /**
   * Same lookup as findMethodInHierarchy, but a missing method gives null instead of an exception.
   */
  static Method findMethod (Class<?> klass, Class<?> returnClass, String name, Class<?>... params) {
	try {
		return findMethodInHierarchy(klass, returnClass, name, params);
	} catch (NoSuchMethodException e) {
		return null;
	}
  }

  /**
   * Checks the declared methods of klass, then walks up the superclasses; a method with the right
   * name and params but a non-matching return type is passed over and the search continues. The
   * walk stops after Object, and a null class (reached from an interface or primitive) ends it
   * with NoSuchMethodException.
   */
  static Method findMethodInHierarchy(Class<?> klass, Class<?> returnClass, String name, Class<?>... params) throws NoSuchMethodException {
    if (klass == null) {
      throw new NoSuchMethodException ();
    }
    try {
      Method m = klass.getDeclaredMethod(name, params);
      if (returnClass == null || ReloadComparator.compareClass(returnClass, m.getReturnType()))
        return m;
    } catch (NoSuchMethodException e) {
    }
    if (klass != Object.class) {
      return findMethodInHierarchy(klass.getSuperclass(), returnClass, name, params);
    }
    throw new NoSuchMethodException ();
  }

  public static Object invokeWithNoParams(MetaHolder _holder, int index, Reloadable _reloadableObject,
      String methodName, Class<?> returnType) throws Throwable {
    PerfTimer p = PerfTimer.start("forward#NoParam");
    try {
      // Empty arrays rather than null, since invokeWithParams2 passes them on to conversion.
      return invokeWithParams2(_holder, index, _reloadableObject, new Object[0], methodName, new Class[0], returnType);
    } finally {
      if (p != null) p.stop();
    }
  }

  public static Object invokeWithOneParam(MetaHolder _holder, int index, Reloadable _reloadableObject, Object arg1,
      String methodName, Class<?> paramClass, Class<?> returnType) throws Throwable {
    PerfTimer p = PerfTimer.start("forward#OneParam");
    try {
      return invokeWithParams2(_holder, index, _reloadableObject, new Object[] { arg1 }, methodName, new Class[] { paramClass },
          returnType);
    } finally {
      if (p != null) p.stop();
    }
  }

  public static Object invokeWithParams2(MetaHolder _holder, int index, Reloadable _reloadableObject, Object[] args,
      String name, Class<?>[] paramClasses, Class<?> returnType) throws Throwable {
    PerfTimer p = PerfTimer.start("forward#multiParams");
    try {
      MetaSnapshot snapshot = _holder.getMeta();
      if (snapshot.metaClass == null)
        // There is no class yet
        return NO_FORWARD_MARKER;

      // values[index] caches the accessor per call site. A failed lookup stores null, so the next
      // call repeats the lookup.
      MethodAccessor acc = (MethodAccessor)snapshot.values[index];
      if (acc == null) {
        acc = getAccessorWithParams(name, snapshot.metaClass, paramClasses, returnType);
        snapshot.values[index] = acc;
        if (acc == null) {
          // Maybe the method is just not defined in current version of class
          return NO_FORWARD_MARKER;
        }
      }

      try {
        Object convertedFromReloadableObject = ArgumentConverter.convertArgument(_reloadableObject, snapshot.metaClass);
        Object[] convertedArgs = ArgumentConverter.convertArgumentsTo(args, snapshot.metaClass);
		// Only checked when there is a receiver: a null or unchanged conversion means it could not
		// be moved to the current class. Static calls pass a null receiver and go straight to the
		// invoke.
		if (_reloadableObject != null && (convertedFromReloadableObject == null || _reloadableObject == convertedFromReloadableObject) ) {
        // "this" could not be converted to the current class
        return NO_FORWARD_MARKER;
      }
		  Object result = acc.invoke(convertedFromReloadableObject, convertedArgs);
		  return ArgumentConverter.convertArgument(result, returnType);
      } catch (IllegalArgumentException e){
        return NO_FORWARD_MARKER;
      } catch (InvocationTargetException e){
        // Rethrow the exception thrown by the target method
        Throwable t = e.getCause();
        throw t == null ? e : t;
      }
    } finally {
      if (p != null) p.stop();
    }
  }

  /**
   * Any failure, including a missing constructor, gives null without logging.
   */
  public static ConstructorAccessor getConAccessorWithParams(Class<?> _class, Class<?>[] paramClasses) {
	if (_class == null) return null; 
    try {
      Class<?>[] converted = ArgumentConverter.convertClassesTo(paramClasses, _class);
      Constructor<?> c = _class.getDeclaredConstructor(converted);
      return ReflectionSupport.REFLECTION_FACTORY.newConstructorAccessor(c);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Calls a static init method on the class from ClassDefiner.redefineClass, with the object
   * first, then the arguments, then a Set of superclasses. For one String argument the params are
   * {objClass, String, Set} and the values {obj, arg, superclasses}. With null args only the two
   * outer slots are filled. Failures are logged and not rethrown.
   */
  private static void invokeInitMethod(Reloadable obj, Object[] args, Class<?>[] parameterTypes) {
    int obju = args == null ? 0 : args.length;
    Class<?> objClass = obj.getClass();
    Class<?>[] paramClasses = new Class<?>[obju + 2];
    Object[] joinedArgs = new Object[obju + 2];
    if (obju > 0) {
      // parameterTypes must have the same length as args, since both are copied into arrays sized
      // from args.
      System.arraycopy(parameterTypes, 0, paramClasses, 1, parameterTypes.length);
      System.arraycopy(args, 0, joinedArgs, 1, args.length);
    }
    paramClasses[0] = objClass;
    paramClasses[paramClasses.length - 1] = Set.class;
    joinedArgs[0] = obj;
    joinedArgs[joinedArgs.length - 1] = (Object)ArgumentConverter.superclassesOf(objClass);

    try {
      Method m = ClassDefiner.redefineClass(objClass).getDeclaredMethod("init", paramClasses);
      m.setAccessible(true);
      m.invoke(null, joinedArgs);
    } catch (Exception e) {
      RebelLogger.getInstance("Forward").errorEcho(e);
    }
  }

  /**
   * Creates a new instance of the current class version and shares its state with
   * <code>_reloadableObject</code>.
   * 
   * @param _holder
   *          is used to extract the current class
   * @param index
   *          constructor index
   * @param _reloadableObject
   *          instance that will be populated with data from new instance
   */
  public static void invokeNewConstructorNoParams(MetaHolder _holder, int index, Reloadable _reloadableObject)
      throws Exception {
    invokeNewConstructor(_holder, index, _reloadableObject, null, null);
  }

  public static void invokeNewConstructorOneParam(MetaHolder _holder, int index, Reloadable _reloadableObject,
      Object arg1, Class<?> paramClass) throws Exception {
    invokeNewConstructor(_holder, index, _reloadableObject, new Object[] { arg1 }, new Class[] { paramClass });
  }

  /**
   * @param _holder
   *          is used to extract the current class
   * @param index
   *          constructor index
   * @param _reloadableObject
   *          instance that will be populated with data from new instance
   */
  public static void invokeNewConstructor(MetaHolder _holder, int index, Reloadable _reloadableObject,
      Object[] args, Class<?>[] paramClasses) throws Exception {

    MetaSnapshot snapshot = _holder.getMeta();
    ConstructorAccessor acc = (ConstructorAccessor)snapshot.values[index];

    // Do not forward to own constructor
    if (snapshot.metaClass == null || snapshot.metaClass.isInstance(_reloadableObject)) {
      ReflectionForwarder.invokeInitMethod(_reloadableObject, args, paramClasses);
      return;
    }

    if (acc == null) {
      acc = ReflectionForwarder.getConAccessorWithParams(snapshot.metaClass, paramClasses);
      snapshot.values[index] = acc;
      if (acc == null) {
        // Maybe the method is just not defined in current version of class
        invokeInitMethod(_reloadableObject, args, paramClasses);
        return;
      }
    }

    // The new instance is built from the current class and then shares its state with the old
    // object, so both see the same data; both are then registered with their modules.
    Reloadable newObj = (Reloadable)acc.newInstance(ArgumentConverter.convertArgumentsTo(args, snapshot.metaClass));
    InstanceState.share(newObj, _reloadableObject);
    newObj._jr$sICu(newObj);

    //Copy module also
    ReloadRegistry.getModuleOf(_reloadableObject).register(_reloadableObject);
    ReloadRegistry.getModuleOf(newObj).register(newObj);
  }

  public static Object constructorNewInstance (ConstructorAccessor acc, Object[] args,
      Constructor<?> constructor) throws InstantiationException, IllegalArgumentException, InvocationTargetException {
      // The first call may retry once; the retry passes false so it cannot recurse further.
      return constructorNewInstance(acc, args, constructor, true);
  }

  public static Object constructorNewInstance (ConstructorAccessor acc, Object[] args,
      Constructor<?> constructor, boolean tryAgain)
      throws InstantiationException, IllegalArgumentException, InvocationTargetException {
    try {
      return acc.newInstance(ArgumentConverter.convertArguments(args, constructor.getParameterTypes()));
    } catch (IllegalArgumentException e) {
      // Only one retry, against the constructor for the current class version. An exception of the
      // constructor itself is passed on; any other failure in the retry is swallowed and the first
      // IllegalArgumentException is thrown.
      if (tryAgain) {
        // Retry with the constructor matching the current class version
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        // The current class is looked up twice, once to convert the parameter types and once to
        // find the constructor.
        Class<?> declaringClass = constructor.getDeclaringClass();
        Class<?>[] newParameterTypes = ArgumentConverter.convertClassesTo(parameterTypes,
        		ClassVersions.getCurrentClass(declaringClass));
        try {
          Constructor<?> newConstructor = ClassVersions.getCurrentClass(declaringClass).getDeclaredConstructor(newParameterTypes);
          return constructorNewInstance(ReflectionSupport.REFLECTION_FACTORY.newConstructorAccessor(newConstructor),
              args, newConstructor, false);
        } catch (InvocationTargetException e2) {
          // An exception thrown by the constructor itself is passed on unchanged.
          throw e2;
        } catch (Exception e2) { // ignore
        }
      }
      throw e;
    }
  }

  /**
   * Builds a fresh accessor on each call and converts nothing.
   */
  public static Object methodInvokeDirect(Method method, Object obj, Object[] args)
      throws IllegalArgumentException, InvocationTargetException {
    return ReflectionSupport.REFLECTION_FACTORY.newMethodAccessor(method).invoke(obj, args);
  }

  /**
   * Invokes the method, converting the receiver and arguments to the current class versions.
   * 
   * @param acc
   * @param obj
   * @param args
   * @param method
   * @return
   * @throws IllegalArgumentException
   * @throws InvocationTargetException
   */
  public static Object methodInvoke(MethodAccessor acc, Object obj, Object[] args, Method method)
      throws IllegalArgumentException, InvocationTargetException {
	// Before any reload, or for findLoadedClassMethod, the call goes straight to the accessor
	// without conversion or retry.
	if (ReloadComparator.BeforeReload || method.equals(ClassDefiner3.findLoadedClassMethod)) {
		return acc.invoke(obj, args);
	} else {
		return invokeWithRetry(acc, obj, args, method, true);
	}
  }

  private static Object invokeOnConvertedClass(MethodAccessor acc, Object obj, Object[] args, Method method) throws IllegalArgumentException,
		InvocationTargetException {
		
		// Only when obj is not an instance of the method's declaring class is the method looked up
		// again on the class matching obj. A missing method or a return type that does not compare
		// equal yields the marker.
		if (!method.getDeclaringClass().isInstance(obj)) {
			try {
				Class<?> convertedDeclaringClass = ArgumentConverter.convertClass(method.getDeclaringClass(),obj.getClass());
				if (convertedDeclaringClass == null) return NO_FORWARD_MARKER;
				Class<?> returnType = method.getReturnType();
				method = convertedDeclaringClass.getDeclaredMethod(method.getName(), ArgumentConverter.convertClassesTo(method.getParameterTypes(), convertedDeclaringClass));
				if (ReloadComparator.compareClass(returnType, method.getReturnType())) {
					acc = ReflectionSupport.REFLECTION_FACTORY.newMethodAccessor(method);
				} else {
					return NO_FORWARD_MARKER;
				}
			} catch (NoSuchMethodException e) {
				return NO_FORWARD_MARKER;
			}
		}
		return acc.invoke(obj, ArgumentConverter.convertArgumentsTo(args, method.getDeclaringClass()));
  }


  private static Object invokeWithRetry (MethodAccessor acc, Object obj, Object[] args, Method method, boolean tryAgain)
          throws IllegalArgumentException, InvocationTargetException {

    // Only Reloadable objects whose _jr$iDyn is true try the converted class first; a marker
    // result falls through to the normal call.
    if (obj instanceof Reloadable && ((Reloadable)obj)._jr$iDyn()) {
      Object response = invokeOnConvertedClass(acc, obj, args, method);
      if (response != NO_FORWARD_MARKER) return response;
    }
    
    try {
      // Throws InvocationTargetException wrapping NoSuchMethodException when a reloaded class's
      // current version lacks the method.
      checkReloadedMethod(method);
      return acc.invoke(ArgumentConverter.convertArgument(obj, method.getDeclaringClass()), ArgumentConverter.convertArguments(args, method.getParameterTypes()));
    } catch (NullPointerException ex) {
      // Passed on as is, without the retry below.
      throw ex;
    } catch (IllegalArgumentException ex) {
      // One retry against the current declaring class, with a matching return type. An exception
      // of the method itself is passed on; other failures in the retry are swallowed and the
      // original exception is thrown.
      if (tryAgain) {
        try {
          Class<?> currentDeclaringClass = ClassVersions.getCurrentClass(method.getDeclaringClass());
          Class<?>[] parameterTypes = ArgumentConverter.convertClassesTo(method.getParameterTypes(),
        		  currentDeclaringClass);
          // The return type is converted too, so only a method whose return type compares equal to
          // it is accepted.
          Method newMethod = findMethodInHierarchy(currentDeclaringClass, 
        		  ArgumentConverter.convertClassTo(method.getReturnType(), currentDeclaringClass),
                  method.getName(), parameterTypes);
          if (newMethod == null)
            throw ex;
          // tryAgain is false here, so there is at most one retry.
          return invokeWithRetry(ReflectionSupport.REFLECTION_FACTORY.newMethodAccessor(newMethod), obj, args, newMethod, false);
        } catch (InvocationTargetException e) {
          // An exception of the target method itself is passed on; any other retry failure falls
          // through to rethrow the original ex.
          throw e;
        } catch (Exception e) { // ignore
        }
      }
      throw ex;
    }
  }

  /**
   * throw java.lang.reflect.InvocationTargetException that wraps java.lang.NoSuchMethodException
   * when the method no longer exists in the current version of its reloaded class.
   * @param method
   * @throws InvocationTargetException
   */
  private static void checkReloadedMethod (Method method) throws InvocationTargetException {
	  // Methods of classes that were never reloaded are not checked.
	  if (GetDefiningClass.isReloaded(method.getDeclaringClass())) {
		  Class<?> currentDeclaringClass = ClassVersions.getCurrentClass(method.getDeclaringClass());
		  Class<?>[] parameterTypes = ArgumentConverter.convertClassesTo(method.getParameterTypes(),
				  currentDeclaringClass);
		  Method newMethod = findMethod(currentDeclaringClass, 
				  ArgumentConverter.convertClass(method.getReturnType(), currentDeclaringClass),
				  method.getName(), parameterTypes);
		  if (newMethod == null) {
			  throwNoSuchMethod (currentDeclaringClass, method);
		  }
	  }
  }
  
  private static void throwNoSuchMethod (Class<?> currentDeclaringClass, Method oldMethod) throws InvocationTargetException {
	  // Names the origin class, not the current version. For foo taking a String and a List, the
	  // message is that name, then .foo(, then the two type names run together with no separator,
	  // then ) and the return type name. Non-primitive names pass through stripMarker, primitives
	  // use their PrimitiveWrapper typeName.
	  String declaringClassName = ClassVersions.getOriginClass(currentDeclaringClass).getName();
	  String oldMethodName = oldMethod.getName();
	  String newParameterTypesString = "";
      for (Class<?> type : oldMethod.getParameterTypes()) {
          if (type.isPrimitive()) {
        	  newParameterTypesString += PrimitiveWrapper.fromClass(type).typeName;
        	  continue;
          }
          newParameterTypesString += ReloadRegistry.stripMarker(type.getName());
      }
      String returnType;
      if (!oldMethod.getReturnType().isPrimitive()) {
          returnType = ReloadRegistry.stripMarker(oldMethod.getReturnType().getName());
      } else {
    	  returnType = PrimitiveWrapper.fromClass(oldMethod.getReturnType()).typeName;
      }
      throw new InvocationTargetException(new NoSuchMethodException(declaringClassName + "." + oldMethodName + "(" + newParameterTypesString + ")" + returnType));
  }
}
