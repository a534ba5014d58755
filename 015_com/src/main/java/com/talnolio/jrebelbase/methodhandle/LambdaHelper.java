/*
 * Recreates lambda classes for reloaded code and records the interface method each lambda
 * implements. resolveLambda, locked on the LambdaInfo, turns the stored implementation reference
 * into a MethodHandle and runs the lambda metafactory while LambdaContext holds the info. It then
 * looks up the interface method and links the lambda class's meta to its nest host.
 * parseBootstrapArgs reads marker and bridge types in the same argument layout that createCallSite
 * rebuilds.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.Handle;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.RebelSettings;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.javarebel.TypeResolver;
import com.talnolio.jrebelbase.facade.LambdaContext;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaConversionException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resolves lambdas of reloaded classes.
 */
public final class LambdaHelper {

  private static final Logger2 logger = Logger2.getLogger("LambdaHelper");

  /**
   * Without markers or bridges the plain metafactory is used. Example: one Serializable marker and
   * no bridges gives [samType, impl, instantiatedType, 3, 1, Serializable.class], where 3 is
   * FLAG_MARKERS plus FLAG_SERIALIZABLE.
   */
  private static CallSite createCallSite(MethodHandles.Lookup caller, String factoryMethod, MethodType methodType, MethodType sharedMethodType, MethodHandle implementation, MethodType receiverMethodType, TypeDescriptor[] markerTypes, TypeDescriptor[] bridgeTypes) throws ClassNotFoundException, LambdaConversionException {
    if (markerTypes.length != 0 || bridgeTypes.length != 0) {
      List<Object> args = new ArrayList<>();
      // The flags are only known after the loops, so a placeholder is placed at index 3, directly
      // after the three standard arguments, and replaced below.
      int flags = 0;
      args.add(sharedMethodType);
      args.add(implementation);
      args.add(receiverMethodType);
      args.add(flags); // flags
      if (markerTypes.length != 0) { // has markers
        args.add(markerTypes.length);
        for (TypeDescriptor markerType : markerTypes) {
          Class<?> markerClass = TypeResolver.toClass(markerType, caller.lookupClass().getClassLoader());
          args.add(markerClass);
          if (markerClass == Serializable.class) {
            flags |= LambdaMetafactory.FLAG_SERIALIZABLE;
          }
        }
        flags |= LambdaMetafactory.FLAG_MARKERS;
      }
      if (bridgeTypes.length != 0) { // has bridges
        args.add(bridgeTypes.length);
        for (TypeDescriptor bridgeType : bridgeTypes) {
          args.add(toMethodType(bridgeType, caller.lookupClass().getClassLoader()));
        }
        flags |= LambdaMetafactory.FLAG_BRIDGES;
      }
      args.set(3, flags); // set the real flags

      return LambdaMetafactory.altMetafactory(caller, factoryMethod, methodType, args.toArray());
    }

    return LambdaMetafactory.metafactory(caller, factoryMethod, methodType, sharedMethodType, implementation, receiverMethodType);
  }

  /**
   * A null info is ignored. interfaceMethod is set only after every step succeeds, so later calls
   * just relink; after a failure it stays null and the next call retries.
   */
  public static void resolveLambda(Class<?> nestHost, Class<?> lambdaClass, LambdaInfo lambdaInfo) {
    if (lambdaInfo == null) {
      return; // Ignore lambda
    }
    // Concurrent callers for the same lambda wait here, so the work runs once and the others take
    // the early return.
    synchronized (lambdaInfo) {
      if (lambdaInfo.interfaceMethod != null) {
        linkMeta(nestHost, lambdaInfo.getLambdaClass());
        return;
      }
      try {
        ClassLoader loader = lambdaClass.getClassLoader();
        // The call site is built only when no lambda class is known yet; otherwise only the
        // interface method is resolved.
        if (lambdaInfo.getLambdaClass() == null) {
          MethodHandles.Lookup lookup = LookupFactory.newLookup(lambdaClass);
          MethodHandle implementation = null;
          // The owner is an internal name with slashes; it is turned into a binary name and loaded
          // without initialization.
          Class<?> methodClass = Class.forName(lambdaInfo.implementation.getOwner().replace('/', '.'), false, loader);
          // method handle reference kinds: 5 virtual, 6 static, 7 special, 8 constructor, 9 interface
          switch (lambdaInfo.implementation.getTag()) {
            case 5:
            case 9:
              implementation = lookup.findVirtual(methodClass, lambdaInfo.implementation.getName(), toMethodType(TypeDescriptor.ofMethodDescriptor(lambdaInfo.implementation.getDesc()), loader));
              break;
            case 6:
              implementation = lookup.findStatic(methodClass, lambdaInfo.implementation.getName(), toMethodType(TypeDescriptor.ofMethodDescriptor(lambdaInfo.implementation.getDesc()), loader));
              break;
            case 7:
              implementation = lookup.findSpecial(methodClass, lambdaInfo.implementation.getName(), toMethodType(TypeDescriptor.ofMethodDescriptor(lambdaInfo.implementation.getDesc()), loader), methodClass);
              break;
            case 8:
              implementation = lookup.findConstructor(methodClass, toMethodType(TypeDescriptor.ofMethodDescriptor(lambdaInfo.implementation.getDesc()), loader));
              break;
            default:
              break;
          }
          // The info is held in LambdaContext only for the metafactory call; the finally clears it
          // even if the call throws.
          LambdaContext.rememberLambdaInfo(lambdaInfo);
          try {
            createCallSite(lookup, lambdaInfo.interfaceMethodName, toMethodType(TypeDescriptor.ofMethodDescriptor(lambdaInfo.invokedDesc), loader), toMethodType(lambdaInfo.samMethodType, loader), implementation, toMethodType(lambdaInfo.instantiatedMethodType, loader), lambdaInfo.markerInterfaces, lambdaInfo.bridgeMethodTypes);
          } finally {
            LambdaContext.clearLambdaInfo();
          }
        }
        // Resolve the interface method implemented by the lambda
        Class<?> type = TypeResolver.toClass(TypeDescriptor.returnTypeOf(lambdaInfo.invokedDesc), loader);
        Class<?>[] barams = TypeResolver.toClasses(lambdaInfo.samMethodType.getArgumentTypes(), loader);
        lambdaInfo.interfaceMethod = type.getMethod(lambdaInfo.interfaceMethodName, barams);
        linkMeta(nestHost, lambdaInfo.getLambdaClass());
      } catch (Throwable e) {
        logger.info("Error while creating lambda " + lambdaClass.getName() + ": " + e, e);
        // Errors are logged and swallowed, which leaves interfaceMethod null; they are rethrown
        // only when test hacks are enabled.
        if (RebelSettings.isTestHacksEnabled()) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  private static void linkMeta(Class<?> nestHost, Class<?> type) {
    // Link the meta of the type to the meta of the nest host
    ClassMeta.kindMetaOf(type).link(ClassMeta.kindMetaOf(nestHost));
  }

  /**
   * Resolves the argument types and the return type with the given loader; a type that can't be
   * found throws ClassNotFoundException.
   */
  private static MethodType toMethodType(TypeDescriptor desc, ClassLoader loader) throws ClassNotFoundException {
    Class<?>[] args = TypeResolver.toClasses(desc.getArgumentTypes(), loader);
    Class<?> returnType = TypeResolver.toClass(desc.getReturnType(), loader);
    return MethodType.methodType(returnType, args);
  }

  /**
   * These shared empty arrays are returned for lambdas without markers or bridges; new arrays
   * replace them and they are never written.
   */
  private static final TypeDescriptor[] emptyMarkers = new TypeDescriptor[0];
  private static final TypeDescriptor[] emptyBridges = new TypeDescriptor[0];
  private static final TypeDescriptor serializableType = TypeDescriptor.ofClass(Serializable.class);

  /**
   * Example for altMetafactory: flags 6 (markers plus bridges) with args [s, i, r, 6, 1, M, 1, B]
   * gives markers [M], copied from index 5, and bridges [B], copied from index 7; plain
   * metafactory calls yield two empty arrays.
   */
  public static LambdaTypeInfo parseBootstrapArgs(Handle indyMethod, Object[] bootstrapArgs) {
    // SAM method type, implementation lambda, receiver method type
    TypeDescriptor[] markerTypes = emptyMarkers;
    TypeDescriptor[] bridgeTypes = emptyBridges;
    int arg = 3;
    if (indyMethod.getName().equals("altMetafactory")) {
      int flags = (int) bootstrapArgs[arg++];
      if ((flags & LambdaMetafactory.FLAG_MARKERS) != 0) {
        int additional = (int) bootstrapArgs[arg++];
        markerTypes = Arrays.copyOfRange(bootstrapArgs, arg, arg + additional, TypeDescriptor[].class);
        arg += additional;
      }
      if ((flags & LambdaMetafactory.FLAG_BRIDGES) != 0) {
        int additional = (int) bootstrapArgs[arg++];
        bridgeTypes = Arrays.copyOfRange(bootstrapArgs, arg, arg + additional, TypeDescriptor[].class);
      }
      // add implicit Serializable marker
      if ((flags & LambdaMetafactory.FLAG_SERIALIZABLE) != 0 && !Arrays.asList(markerTypes).contains(serializableType)) {
        markerTypes = Arrays.copyOf(markerTypes, markerTypes.length + 1);
        markerTypes[markerTypes.length - 1] = serializableType;
      }
    }
    return new LambdaTypeInfo(markerTypes, bridgeTypes);
  }

}
