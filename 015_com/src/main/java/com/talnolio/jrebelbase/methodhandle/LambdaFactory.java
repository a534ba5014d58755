/*
 * Rebuilds lambda call sites at runtime from recorded LambdaInfo data. resolveLambda turns the
 * implementation method into a MethodHandle through a lookup on the class holding the lambda. It
 * passes that handle and the converted types to createCallSiteWithFlags, which picks metafactory
 * or altMetafactory depending on whether marker interfaces or bridges are present. Descriptors
 * become Class and MethodType values through toMethodType, toClasses and toClass, all using one
 * class loader. Each LambdaInfo's monitor serializes its resolution, and a non-null lambdaMethod
 * marks it done.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.PluginConfig;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.javarebel.FlagStack;
import com.talnolio.javarebel.CopiedList;
import com.talnolio.javarebel.RebelLogger;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaConversionException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleInfo;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

public final class LambdaFactory {
  static final RebelLogger log = RebelLogger.getInstance("LambdaHelper");

  /**
   * Plain path for when no markers or bridges are needed; LambdaConversionException is rethrown
   * unchecked, so callers declare nothing.
   */
  static CallSite createCallSite(MethodHandles.Lookup caller,
                                 String samMethodName,
                                 MethodType methodType,
                                 MethodType samMethodType,
                                 MethodHandle implMethod,
                                 MethodType instantiatedMethodType){
    try {
      return LambdaMetafactory.metafactory(caller, samMethodName, methodType, samMethodType, implMethod, instantiatedMethodType);
    } catch (LambdaConversionException e) {
      throw new RuntimeException(e);
    }
  }

  static CallSite createCallSiteWithFlags(MethodHandles.Lookup caller,
                                          String samMethodName,
                                          MethodType methodType,
                                          MethodType samMethodType,
                                          MethodHandle implMethod,
                                          MethodType instantiatedMethodType,
                                          TypeDescriptor[] markers,
                                          TypeDescriptor[] bridges) {
    // With both arrays empty altMetafactory would add nothing, so the simpler metafactory is used.
    if (markers.length == 0 && bridges.length == 0) {
      return createCallSite(caller, samMethodName, methodType, samMethodType, implMethod, instantiatedMethodType);
    }
    try {
      ClassLoader loader = caller.lookupClass().getClassLoader();
      List<Object> args = new CopiedList<Object>();
      int flags = 0;
      args.add(samMethodType);
      args.add(implMethod);
      args.add(instantiatedMethodType);
      // altMetafactory expects samMethodType, implMethod, instantiatedMethodType and flags first,
      // then optional count-prefixed marker and bridge lists; flags is a placeholder here because
      // its bits are known only after both lists are scanned.
      args.add(flags);
      if (markers.length != 0) {
        args.add(markers.length);
        for (TypeDescriptor marker : markers) {
          Class<?> inter = toClass(marker, loader);
          args.add(inter);
          // A Serializable marker also sets FLAG_SERIALIZABLE; e.g. one Serializable marker and no
          // bridges gives flags FLAG_SERIALIZABLE|FLAG_MARKERS and trailing arguments 1,
          // Serializable.class.
          if (inter == Serializable.class) {
            flags |= LambdaMetafactory.FLAG_SERIALIZABLE;
          }
        }
        flags |= LambdaMetafactory.FLAG_MARKERS;
      }
      if (bridges.length != 0) {
        args.add(bridges.length);
        for (TypeDescriptor bridge : bridges) {
          args.add(toMethodType(bridge, loader));
        }
        flags |= LambdaMetafactory.FLAG_BRIDGES;
      }
      // Index 3 is the flags slot reserved above; overwriting it after the loops keeps the
      // argument order intact.
      args.set(3, flags);
      return LambdaMetafactory.altMetafactory(caller, samMethodName, methodType, args.toArray());
    } catch (LambdaConversionException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static void resolveLambda(Class<?> clazz, LambdaInfo lambda) {
    if (lambda == null) {
      return;
    }

    // The LambdaInfo's own monitor makes concurrent resolutions of one lambda run one at a time,
    // and the lambdaMethod check inside it stops a second thread from redoing finished work.
    synchronized (lambda) {

      if (lambda.lambdaMethod != null) {
        return;
      }
      // Paired with pop2 in the finally block, so the stack is restored on every exit from the
      // try.
      FlagStack.pushTrue();
      try {
        ClassLoader classLoader = clazz.getClassLoader();
        if (lambda.lambdaClass != null || lambda.generatedLambdaClass != null) {
        } else {
          String samMethodName = lambda.samMethodName;
          String invokedTypeDesc = lambda.invokedTypeDesc;
          MethodHandles.Lookup lookup = LookupFactory.newLookup(clazz);
          MethodHandle m = null;
          // The implementation owner is stored in internal form with slashes, hence the replace
          // before Class.forName.
          Class<?> cm = Class.forName(lambda.implMethod.getOwner().replace('/', '.'), false, classLoader);
          // Kinds not listed, such as the field-access kinds, leave m null.
          switch (lambda.implMethod.getKind()) {
          case MethodHandleInfo.REF_invokeVirtual:
          case MethodHandleInfo.REF_invokeInterface:
            m = lookup.findVirtual(cm, lambda.implMethod.getName(),
              toMethodType(TypeDescriptor.fromMethodDescriptor(lambda.implMethod.getDescriptor()), classLoader));
            break;
          case MethodHandleInfo.REF_invokeStatic:
            m = lookup.findStatic(cm, lambda.implMethod.getName(),
              toMethodType(TypeDescriptor.fromMethodDescriptor(lambda.implMethod.getDescriptor()), classLoader));
            break;
          case MethodHandleInfo.REF_invokeSpecial:
            // For invokespecial the owner class itself is passed as the special caller.
            m = lookup.findSpecial(cm, lambda.implMethod.getName(),
              toMethodType(TypeDescriptor.fromMethodDescriptor(lambda.implMethod.getDescriptor()), classLoader), cm);
            break;
          case MethodHandleInfo.REF_newInvokeSpecial:
            m = lookup.findConstructor(cm,
              toMethodType(TypeDescriptor.fromMethodDescriptor(lambda.implMethod.getDescriptor()), classLoader));
            break;
          }
          createCallSiteWithFlags(lookup, samMethodName, toMethodType(TypeDescriptor.getMethodType(invokedTypeDesc), classLoader),
            toMethodType(lambda.samMethodType, classLoader), m, toMethodType(lambda.instantiatedMethodType, classLoader), lambda.markers, lambda.bridges);
          lambda.generatedLambdaClass = lambda.lambdaClass;
          lambda.lambdaClass = null;
        }
        // lambdaMethod is the SAM method declared on the functional interface, which is the return
        // type of the invoked type; e.g. an invoked type returning Runnable, samMethodName run and
        // no SAM arguments resolve Runnable.run().
        Class<?> lambdaClass = toClass(TypeDescriptor.getReturnType(lambda.invokedTypeDesc), classLoader);
        Class<?>[] params = toClasses(lambda.samMethodType.getArgumentTypes(), classLoader);
        lambda.lambdaMethod = lambdaClass.getDeclaredMethod(lambda.samMethodName, params);
      } catch (Throwable t) {
        // Any failure is logged and swallowed unless test hacks are enabled; lambdaMethod then
        // stays null, so a later call tries again.
        log.info("Error while creating lambda " + clazz.getName(), t);
        if (PluginConfig.isEnableTestHacks()) {
          throw new RuntimeException(t);
        }
      } finally {
        FlagStack.pop2();
      }
    }
  }

  /**
   * The argument and return descriptors are each turned into a Class before the MethodType is
   * built; the first type that cannot be loaded aborts with ClassNotFoundException.
   */
  private static MethodType toMethodType(TypeDescriptor d, ClassLoader loader) throws ClassNotFoundException {
    TypeDescriptor[] args = d.getArgumentTypes();
    Class<?>[] argTypes = new Class<?>[args.length];
    for (int i = 0; i < args.length; i++) {
      argTypes[i] = toClass(args[i], loader);
    }
    return MethodType.methodType(toClass(d.getReturnType(), loader), argTypes);
  }

  private static Class<?>[] toClasses(TypeDescriptor[] d, ClassLoader loader) throws ClassNotFoundException {
    Class<?>[] ret = new Class<?>[d.length];
    for (int i = 0; i < d.length; i++) {
      ret[i] = toClass(d[i], loader);
    }
    return ret;
  }

  // sort codes: 0..8 primitives and void, 9 internal name, 10 class name
  private static Class<?> toClass(TypeDescriptor d, ClassLoader loader) throws ClassNotFoundException {
    // Sort 9 turns the slash-separated internal name into a binary name; classes are loaded with
    // initialize false, so no static initializer runs here.
    switch (d.getSort()) {
      case 0: return Void.TYPE;
      case 1: return Boolean.TYPE;
      case 2: return Character.TYPE;
      case 3: return Byte.TYPE;
      case 4: return Short.TYPE;
      case 5: return Integer.TYPE;
      case 6: return Float.TYPE;
      case 7: return Long.TYPE;
      case 8: return Double.TYPE;
      case 9: return Class.forName(d.getInternalName().replace('/', '.'), false, loader);
      case 10: return Class.forName(d.getClassName(), false, loader);
    }
    throw new RuntimeException("Not implemented yet");
  }
}
