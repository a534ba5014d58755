/*
 * Connects lambda and hidden-class handling to the reload machinery. It rewrites lambda class
 * names and maps versioned type names and descriptors back through NameMapper. Once the VM has
 * booted, it passes new hidden-class bytes and lambda registrations to HiddenClassHandler; before
 * boot, those two entry points do nothing. It also forwards a call on an old lambda instance to
 * the matching lambda in the current version of its host class.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.ClassTransformHooks;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.javarebel.Logger2;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.reload.NameMapper;
import com.talnolio.reload.ReloadSupport;

import java.lang.invoke.MethodHandles;

public class LambdaFacade {

  /**
   * When "$$Lambda" follows "$$M$", the "$$M$" segment is moved after the "$$Lambda" part. For
   * example, "Foo$$M$1$$Lambda$5" gives sub1 "Foo", mpart "$$M$1" and sub2 "$$Lambda$5", so the
   * result is "Foo$$Lambda$5$$M$1". Names without "$$M$", or with "$$Lambda" before it, come back
   * unchanged.
   */
  public static String fixName(String name, Class<?> clazz) {
    int mindex = name.indexOf("$$M$");
    if (mindex == -1) {
      return name;
    }
    int lindex = name.indexOf("$$Lambda");
    if (lindex != -1 && lindex >= mindex) {
      String sub1 = name.substring(0, mindex);
      String sub2 = name.substring(lindex);
      String mpart = name.substring(mindex, lindex);
      return sub1 + sub2 + mpart;
    }
    return name;
  }

  public static boolean isLambdaClass(Class<?> clazz) {
    return ReflectionFacade.isVMAnonymousClass(clazz) && clazz.getName().contains("$$Lambda");
  }

  public static String stripVersionedType(String type) {
    return NameMapper.instance.mapType(type);
  }

  public static String stripVersionedDesc(String desc) {
    return NameMapper.instance.mapDesc(desc);
  }

  /**
   * Before boot the bytes are returned as they are. After boot the dotted class name is read from
   * the bytes, and the whole array is handed on with the caller's class loader.
   */
  public static byte[] tranform(byte[] bytes, Class<?> caller) {
    if (!VmBooted.booted) {
      return bytes;
    }
    String className = ClassTransformHooks.getDotClassName(null, bytes, 0, bytes.length);
    return HiddenClassHandler.transform(caller.getClassLoader(),
        className, bytes, 0, bytes.length, caller);
  }

  public static void registerLambda(Class<?> lookup_caller, Class<?> lambda_class) {
    // No need to handle lambdas before booting
    if (VmBooted.booted) {
      HiddenClassHandler.register(lambda_class, lookup_caller, false);
    }
  }

  /**
   * Finds the lambda's host class and the original LambdaInfo registered there, then looks for the
   * matching lambda in the current version of the host.
   */
  public static Object forward(Object lambda_instance, Object[] args) {
    Class<?> lambdaClass = lambda_instance.getClass();
    // Class that hosts the lambda
    Class<?> targetClass = ClassMeta.asMethodHandle(lambdaClass).getOwnerClass();
    LambdaInfo originLambda = ClassChange.getClassInfo(targetClass).getLambdas().findLambda(lambdaClass);
    Class<?> currentClass = VersionFacade.getCurrentClass(targetClass);
    LambdaInfo currentLambda = ClassChange.getClassInfo(currentClass).getLambdas().findMatchingLambda(originLambda);
    // Argument types are taken from the runtime classes of the arguments, and a null argument
    // leaves a null entry.
    Class<?>[] argTypes = new Class<?>[args.length];
    for (int i = 0; i < args.length; i++) {
      if (args[i] != null) {
        argTypes[i] = args[i].getClass();
      }
    }
    if (currentLambda != null) {
      com.talnolio.jrebelbase.methodhandle.LambdaSupport.registerLambda(lambdaClass, currentClass, currentLambda);

      VersionedBase target = ReloadSupport.getModule(currentClass)
          .findMarker((VersionedBase) lambda_instance, true);

      // Both the lambda method and the target instance are needed for the invocation
      if (currentLambda.lambdaMethod != null && target != null) {
        try {
          Object[] cargs = ValueConverter.convertArguments(args, argTypes, currentClass);
          return Forward.lambdaInvokeDirect(currentLambda, target, cargs);
        } catch (Exception e) {
          Logger2 lambdaLogger = Logger2.getLogger("Lambda");
          lambdaLogger.info("Error forwarding lambda invocation", e);
        }
      } else {
        Logger2 lambdaLogger = Logger2.getLogger("Lambda");
        lambdaLogger.warn("Failed to call lambda {}, currentLambda = {}", currentLambda, target);
      }
    }
    // Reached when no matching lambda exists, when the lambda method or target instance is
    // missing, or when the invocation threw. In each case the caller gets the no-forwarding marker
    // instead of a result.
    return ForwardingFacade.getNoForwardingObject();
  }

  public static MethodHandles.Lookup currentLookupForCustom(MethodHandles.Lookup l) {
    // Make sure method handle is accessible if we weren't able to spot lambda.
    return LambdaSupport.getCurrentLambdaInfo() == null ? MethodHandleBuilder.toAccessibleLookup(l) : l;
  }

}
