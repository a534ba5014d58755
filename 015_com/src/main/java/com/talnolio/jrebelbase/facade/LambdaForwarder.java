/*
 * Tracks lambda classes across reloads. tranform rewrites a lambda class's bytes and, for classes
 * with a reload module, parks the original bytes in a thread-local. The next registerLambdaSite on
 * that thread takes them, rewrites them against the host's module group and registers the site on
 * the host's descriptor. forward later finds the matching lambda in the host's current version and
 * invokes it there, returning the no-forwarding object when it cannot. For the bytes to be picked
 * up, tranform and registerLambda must run on the same thread in that order.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassDescriptor;
import com.talnolio.javarebel.ClassStage;
import com.talnolio.javarebel.ClassDumper;
import com.talnolio.javarebel.ClassFileReader;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassMetadata;
import com.talnolio.javarebel.ClassRewriter;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.javarebel.LambdaSupportClassVisitor;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.methodhandle.LambdaFactory;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadClassNameMapper;
import com.talnolio.reload.ReloadModule;

import java.lang.invoke.MethodType;

public class LambdaForwarder {

  /**
   * Holds bytes from tranform until the next registerLambdaSite on the same thread, where they are
   * read and cleared.
   */
  private static final ThreadLocal<byte[]> pendingBytes = new ThreadLocal<byte[]>();

  public static String fixName(String name, Class<?> cls) {
    // Moves a $$M$ block that sits before $$Lambda to the end of the name, so "p.A$$M$x$$Lambda$1"
    // becomes "p.A$$Lambda$1$$M$x". Names without the block, or with $$Lambda before it, come back
    // unchanged.
    int blockStart = name.indexOf("$$M$");
    if (blockStart == -1) {
      return name;
    }

    int lambdaPos = name.indexOf("$$Lambda");
    if (lambdaPos != -1 && lambdaPos >= blockStart) {
      String pre = name.substring(0, blockStart);
      String post = name.substring(lambdaPos);
      String fix = name.substring(blockStart, lambdaPos);
      return pre + post + fix;
    }

    return name;
  }

  public static boolean isLambdaClass(Class<?> cls) {
    return cls.getName().contains("$$Lambda$");
  }

  public static String stripVersionedType(String classInternalName) {
    return ReloadClassNameMapper.INSTANCE.mapType(classInternalName);
  }

  public static String stripVersionedDesc(String methodDescriptor) {
    return ReloadClassNameMapper.INSTANCE.mapMethodDesc(methodDescriptor);
  }

  public static byte[] tranform(byte[] bytes, Class<?> cls) {
    // Before the VM has booted, bytes pass through untouched.
    if (!VmBooted.booted) {
      return bytes;
    }
    // For a class with no reload module, the flag is handed to the visitor and the bytes are not
    // parked for registration.
    boolean loadedByBootstrap = ModuleRegistry.getModuleForClass(cls) == null;

    if (!loadedByBootstrap) {
      // bytes are picked up by the next lambda registration on this thread
      pendingBytes.set(bytes);
    }

    ClassFileReader cfr = new ClassFileReader(bytes);
    ClassWriter cfw = new ClassWriter(cfr, 2);
    LambdaSupportClassVisitor cv = new LambdaSupportClassVisitor(cfw, loadedByBootstrap);
    cfr.accept(cv, 4);

    byte[] lambdabytes = cfw.toByteArray();

    ClassLoader loader = cls.getClassLoader();
    // Both the incoming and the rewritten bytes are dumped under the class name read from the
    // original bytes.
    ClassDumper.getInstance().dumpClass(cfr.getClassName(), bytes, ClassStage.ORIGINAL, loader);
    ClassDumper.getInstance().dumpClass(cfr.getClassName(), lambdabytes, ClassStage.INSTRUMENTED, loader);

    return lambdabytes;
  }

  public static void registerLambda(Class<?> owner, Class<?> hostclass, Object invokedType, String samMethodName,
      Object samMethodType, int implMethodKind, Class<?> implMethodClass, String implMethodName,
      String implMethodDesc, Object instantiatedMethodType, Object options) {
    // Arguments arrive as Object and are cast to MethodType here; before boot the call does
    // nothing.
    if (VmBooted.booted) {
      registerLambdaSite(owner, hostclass, (MethodType)invokedType, samMethodName,
          (MethodType)samMethodType, implMethodKind, implMethodClass, implMethodName, implMethodDesc,
          (MethodType)instantiatedMethodType, options);
    }
  }

  private static void registerLambdaSite(Class<?> owner, Class<?> hostclass, MethodType invokedType,
      String samMethodName, MethodType samMethodType, int implMethodKind, Class<?> implMethodClass,
      String implMethodName, String implMethodDesc, MethodType instantiatedMethodType, Object options) {
    // Lambdas whose host class has no reload module are not tracked.
    if (ModuleRegistry.getModuleForClass(hostclass) == null) {
      // host class has no reload module
      return;
    }

    byte[] bytes = pendingBytes.get();
    // Cleared at once so the parked bytes serve only one registration.
    pendingBytes.remove();

    if (bytes != null) {
      // Parked bytes are rewritten under the owner's name within the module group of the host's
      // loader. When the rewrite yields metadata, its outer class is set to the host.
      ClassRewriter rewriter = new ClassRewriter(owner.getName(), ModuleRegistry.getModuleGroup(hostclass.getClassLoader()));
      ClassMetadata out = rewriter.rewrite(bytes);
      if (out != null) {
        out.setOuterClass(hostclass.getName(), "lambda", "()V");
      }
      rewriter.finish();
    }

    // The owner is first recorded as a redefinition of the host, then the site is added to the
    // host's lambda table.
    ModuleRegistry.registerRedefinition(hostclass, owner);

    ClassDescriptor.forClass(hostclass).getLambdas().registerLambdaSite(owner, hostclass,
        invokedType, samMethodName, samMethodType, implMethodKind, implMethodClass, implMethodName,
        implMethodDesc, instantiatedMethodType, options);
  }

  public static Object forward(Object instance, Object[] arguments) {
    // Lookup takes two steps: the lambda info is found on the host class resolved from the
    // instance's class, then the matching info on that host's current version.
    Class<?> original = instance.getClass();
    Class<?> hostorg = ModuleRegistry.resolveClass(original);
    LambdaInfo lambdaInfo = ClassDescriptor.forClass(hostorg).getLambdas().findLambda(original);

    Class<?> hostcur = ReloadVersions.getCurrentClass(hostorg);
    LambdaInfo prv = ClassDescriptor.forClass(hostcur).getLambdas().findLambda(lambdaInfo);

    Class<?>[] argumentTypes = new Class<?>[arguments.length];
    // Argument types are the runtime classes, and null arguments leave a null entry.
    for (int i = 0; i < arguments.length; i++) {
      if (arguments[i] != null) {
        argumentTypes[i] = arguments[i].getClass();
      }
    }

    if (prv != null) {
      LambdaFactory.resolveLambda(hostcur, prv);
      ReloadModule module = ModuleRegistry.getModuleForClass(hostcur);
      // The instance is mapped to its marker object in the current host's module, and that object
      // becomes the receiver of the invocation.
      VersionedObject obj = module.findMarker((VersionedObject)instance, true, false);

      if (prv.lambdaMethod != null) {
        try {
          // Arguments are converted to the types the current host expects before the direct
          // invoke.
          return ReflectionForwarder.methodInvokeDirect(prv.lambdaMethod, obj,
              CastConverter.convertArgumentsTo(arguments, argumentTypes, hostcur));
        }
        catch (Exception ex1) {
          // A failed invocation is only logged, and the call falls through to the no-forwarding
          // result.
          RebelLogger.getInstance("Lambda").info("Error forwarding lambda invocation", ex1);
        }
      }
    }

    // Reached when the current version has no matching lambda, the match has no method, or the
    // invocation threw.
    return ReflectionForwarder.getNoForwardingObject();
  }

  /**
   * Ties a versioned class to an owner. current becomes its own owner when its ClassMeta has no
   * runtime class yet, and versioned gets that owner. If versioned is not a reloaded class, the
   * owner also records versioned and its module as reload info.
   */
  public static void linkLambda(Class<?> current, Class<?> versioned) {
    // initialize tracker for owner class
    ClassMeta meta = ClassMeta.forClass(current);
    Class<?> owner = meta.getRuntimeClass();
    if (owner == null) {
      meta.setOwnerClass(current);
      owner = current;
    }

    ClassMeta.forClass(versioned).setOwnerClass(owner);
    if (!GetDefiningClass.isReloaded(versioned)) {
      ClassMeta.forClass(owner).setReloadInfo(ModuleRegistry.getModuleForClass(versioned), versioned);
    }
  }

}
