/*
 * Bridges lambda bootstrap calls that carry one extra trailing lambda ordinal to the JDK
 * LambdaMetafactory. Before delegating, the plain variants look up the caller class's ClassChange
 * and, unless the caller is hidden, store that ordinal's LambdaInfo in a thread-local, so code
 * running during the metafactory call can read it through getCurrentLambdaInfo. A finally block
 * then clears it. The companion variants first ask CompanionLoader whether the caller is a
 * companion class. If it is, they call the metafactory with a lookup on its source class and never
 * touch the thread-local; otherwise they defer to the plain variants.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.CompanionLoader;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;

import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaConversionException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;

public class LambdaSupport {

  /**
   * Per-thread, so bootstraps running on different threads never see each other's info; a value
   * lives only for the length of one metafactory call.
   */
  private static final ThreadLocal<LambdaInfo> lambdaInfo = new ThreadLocal<LambdaInfo>();

  public static CallSite metafactory(Lookup caller, String interfaceMethodName, MethodType factoryType, MethodType interfaceMethodType,
      MethodHandle implementation, MethodType dynamicMethodType, Integer lambdaOrdinal)
      throws LambdaConversionException {
    // May be null, and then nothing is remembered, but the finally block below still runs;
    // removing an unset thread-local is harmless.
    ClassChange classInfo = ClassChange.getClassInfo(caller.lookupClass());
    if (classInfo != null && !VmAccess.isHidden(caller.lookupClass())) {
      LambdaInfo info = classInfo.getLambdas().getLambda(lambdaOrdinal);
      rememberLambdaInfo(info);
    }
    try {
      return LambdaMetafactory.metafactory(
          caller,
          interfaceMethodName,
          factoryType,
          interfaceMethodType,
          implementation,
          dynamicMethodType
      );
    } finally {
      // Cleared in finally, so a LambdaConversionException does not leave stale info for the next
      // bootstrap on this thread.
      clearLambdaInfo();
    }
  }

  public static CallSite altMetafactory(Lookup caller, String invokedName, MethodType invokedType, Object... args)
      throws LambdaConversionException {
    // the last argument is the lambda ordinal, the rest go to the JDK metafactory
    Object[] metafactoryArguments = new Object[args.length - 1];
    // Needs at least one element: empty args gives a negative array size and throws. For example,
    // args of [samType, impl, instType, flags, 7] yields four metafactory arguments and ordinal 7.
    System.arraycopy(args, 0, metafactoryArguments, 0, metafactoryArguments.length);
    // A last element that is not an Integer fails here with ClassCastException, before any info is
    // stored.
    Integer lambdaOrdinal = (Integer) args[args.length - 1];
    ClassChange classInfo = ClassChange.getClassInfo(caller.lookupClass());
    if (classInfo != null && !VmAccess.isHidden(caller.lookupClass())) {
      LambdaInfo info = classInfo.getLambdas().getLambda(lambdaOrdinal);
      rememberLambdaInfo(info);
    }
    try {
      return LambdaMetafactory.altMetafactory(caller, invokedName, invokedType, metafactoryArguments);
    } finally {
      clearLambdaInfo();
    }
  }

  public static CallSite metafactoryCompanion(Lookup caller, String interfaceMethodName, MethodType factoryType,
      MethodType interfaceMethodType, MethodHandle implementation, MethodType dynamicMethodType,
      Integer lambdaOrdinal) throws LambdaConversionException {
    if (CompanionLoader.isCompanionClass(caller.lookupClass())) {
      // The metafactory runs as if called from the source class rather than the companion, and the
      // ordinal is ignored on this path.
      Lookup companionLookup = LookupFactory.forClass(CompanionLoader.getSourceClass(caller.lookupClass()));
      return LambdaMetafactory.metafactory(
          companionLookup,
          interfaceMethodName,
          factoryType,
          interfaceMethodType,
          implementation,
          dynamicMethodType
      );
    } else {
      return metafactory(
          caller,
          interfaceMethodName,
          factoryType,
          interfaceMethodType,
          implementation,
          dynamicMethodType,
          lambdaOrdinal
      );
    }
  }

  public static CallSite altMetafactoryCompanion(Lookup caller, String invokedName, MethodType invokedType,
                                                 Object... args) throws LambdaConversionException {
    if (CompanionLoader.isCompanionClass(caller.lookupClass())) {
      // Same trimming as altMetafactory: the trailing ordinal is dropped and not used on the
      // companion path.
      Object[] metafactoryArguments = new Object[args.length - 1];
      System.arraycopy(args, 0, metafactoryArguments, 0, metafactoryArguments.length);
      Lookup companionLookup = LookupFactory.forClass(CompanionLoader.getSourceClass(caller.lookupClass()));
      return LambdaMetafactory.altMetafactory(companionLookup, invokedName, invokedType, metafactoryArguments);
    } else {
      // The untrimmed args are passed on because altMetafactory strips the ordinal itself;
      // trimming here too would lose a real argument.
      return altMetafactory(caller, invokedName, invokedType, args);
    }
  }

  /**
   * Null on any thread that is not inside a metafactory call with a known, non-hidden caller.
   */
  public static LambdaInfo getCurrentLambdaInfo() {
    return lambdaInfo.get();
  }

  public static void rememberLambdaInfo(LambdaInfo currentLambdaInfo) {
    lambdaInfo.set(currentLambdaInfo);
  }

  public static void clearLambdaInfo() {
    lambdaInfo.remove();
  }
}
