/*
 * Builds ClassBytecodeProcessors that insert calls to handlers into selected methods, and
 * registers each handler with an Accessor under the processor's identifier. The accessor comes
 * from a provider class whose public static getAccessor() is checked and invoked reflectively at
 * construction; by default that is this class, which shares one static AccessorImpl. The logging
 * helpers wrap handlers from LoggingCallHandlerUtil and return a no-op processor when the policy's
 * logger is disabled. The cache and naming flags are read when a processor is created, so they
 * must be set before those calls.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JavaCodeInvokerCBPFactory {
  private static final Logger factoryLog = LoggerFactory.getLogger(JavaCodeInvokerCBPFactory.class.getSimpleName());
  /**
   * Shared by every factory that uses the default provider, so their handler registrations go into
   * one accessor.
   */
  private static final Accessor defaultAccessor = new AccessorImpl();

  /**
   * Handed to each invoker processor together with the cache flag.
   */
  private volatile Class<?> accessorProviderClass;
  private final Accessor accessor;
  /**
   * Read only when a processor is built; changing it affects later processors, not ones already
   * returned.
   */
  private volatile boolean useLocalCache = true;
  private volatile boolean useReflectionOnInstanceNaming = true;
  
  public JavaCodeInvokerCBPFactory() {
    this(JavaCodeInvokerCBPFactory.class);
  }
  
  /**
   * Validation runs before the reflective call so a bad provider fails with a clear
   * IllegalArgumentException. invoke(null) works because getAccessor must be static. Any other
   * failure is logged and wrapped in IllegalArgumentException.
   */
  public JavaCodeInvokerCBPFactory(Class<?> accessorProviderClass) {
    try {
    	validate(accessorProviderClass);
      this.accessorProviderClass = accessorProviderClass;
      this.accessor = (Accessor)this.accessorProviderClass.getDeclaredMethod("getAccessor").invoke(null);
    } catch (Exception e) {
      factoryLog.error(e);
      if (e instanceof IllegalArgumentException)
        throw (IllegalArgumentException)e;
      throw new IllegalArgumentException(e);
    }
  }
  
  public void setUseLocalCache(boolean useLocalCache) {
    this.useLocalCache = useLocalCache;
  }
  
  /**
   * getDeclaredMethod sees only methods declared on the class itself, not inherited ones; a
   * missing method throws NoSuchMethodException, which the constructor wraps.
   */
  private void validate(Class<?> clazz) throws Exception {
    Method accessorGetter = clazz.getDeclaredMethod("getAccessor");
    if (!accessorGetter.getReturnType().equals(Accessor.class))
      throw new IllegalArgumentException("Wrong return type for getAccessor() in " + clazz);
    
    if (!Modifier.isPublic(accessorGetter.getModifiers()) || !Modifier.isStatic(accessorGetter.getModifiers()))
      throw new IllegalArgumentException("getAccessor() must be public static in " + clazz);
  }
  
  /**
   * Satisfies validate for the default provider: it is public, static and returns Accessor.
   */
  public static Accessor getAccessor() {
    return defaultAccessor;
  }
  
  public boolean isUseReflectionOnInstanceNaming() {
    return useReflectionOnInstanceNaming;
  }

  public void setUseReflectionOnInstanceNaming(boolean useReflectionOnInstanceNaming) {
    this.useReflectionOnInstanceNaming = useReflectionOnInstanceNaming;
  }
  
  public ClassBytecodeProcessor logMethodExit(LogPolicy policy, String methodNames[]) {
    return logMethodExit(policy, new MethodNameBasedSelector(methodNames));
  }

  public ClassBytecodeProcessor logMethodEntry(LogPolicy policy, String methodNames[]) {
    return logMethodEntry(policy, new MethodNameBasedSelector(methodNames));
  }


  public ClassBytecodeProcessor logMethodInvocation(LogPolicy policy, String methodNames[]) {
    return logMethodInvocation(policy, new MethodNameBasedSelector(methodNames));
  }
  
  /**
   * The exit processor is built first, so its handler is registered before the entry handler. The
   * class bytes then pass through entry insertion, and that output feeds exit insertion.
   */
  public ClassBytecodeProcessor logMethodInvocation(final LogPolicy policy, BehaviorSelector selector) {
    if (!policy.getLogger().isEnabled())
      return EMPTY_PROCESSOR;

    final ClassBytecodeProcessor exitProcessor = logMethodExit(policy, selector);
    final ClassBytecodeProcessor entryProcessor = logMethodEntry(policy, selector);
    return new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
        classBytes = entryProcessor.process(loader, className, classBytes);
        return exitProcessor.process(loader, className, classBytes);
      } 
    };
  }
  
  public ClassBytecodeProcessor logMethodEntry(LogPolicy policy, BehaviorSelector selector) {
    if (!policy.getLogger().isEnabled())
      return EMPTY_PROCESSOR;
    return insertBefore(LoggingCallHandlerUtil.createMethodEnterLogHandler(policy, useReflectionOnInstanceNaming), selector);
  }
  
  public ClassBytecodeProcessor logMethodExit(LogPolicy policy, BehaviorSelector selector) {
    if (!policy.getLogger().isEnabled())
      return EMPTY_PROCESSOR;
    return insertAfter(LoggingCallHandlerUtil.createMethodExitLogHandler(policy, useReflectionOnInstanceNaming), selector);
  }
  
  /**
   * The handler is registered when the processor is created, not when it runs, so each call adds a
   * new registration under a fresh invoker identifier.
   */
  public ClassBytecodeProcessor insertAfter(AfterMethodCallHandler afterCallHandler, BehaviorSelector selector) {
    MethodInvokerCBP invoker = new InsertAfterMethodInvokerCBP(afterCallHandler, selector, accessorProviderClass, useLocalCache); 
    accessor.addAfterMethodCallHandler(invoker.getIdentifier(), afterCallHandler);
    return invoker;
  }
  
  
  public ClassBytecodeProcessor insertAfter(AfterMethodCallHandler afterCallHandler, String methodNames[]) {
    return insertAfter(afterCallHandler, new MethodNameBasedSelector(methodNames));
  }

  public ClassBytecodeProcessor insertBefore(BeforeMethodCallHandler beforeCallHandler, BehaviorSelector selector) {
    MethodInvokerCBP invoker = new InsertBeforeMethodInvokerCBP(beforeCallHandler, selector, accessorProviderClass, useLocalCache);
    accessor.addBeforeMethodCallHandler(invoker.getIdentifier(), beforeCallHandler);
    return invoker;
  }
  
  
  public ClassBytecodeProcessor insertBefore(BeforeMethodCallHandler beforeCallHandler, String methodNames[]) {
    return insertBefore(beforeCallHandler, new MethodNameBasedSelector(methodNames));
  }
  
  
  /**
   * Returned when logging is disabled; it registers no handler and leaves the class unchanged.
   */
  private final static ClassBytecodeProcessor EMPTY_PROCESSOR =
    new JavassistClassBytecodeProcessor() {
      public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        // Leaves the class unchanged
      } 
    };

}
