/*
 * Support for lambda proxy classes in reloadable modules. fixName reorders name segments, and
 * tranform rewrites a lambda class's bytes through LambdaClassVisitor. registerLambda records each
 * lambda's metafactory data under its declaring class. forward later finds the matching entry in
 * the current class version and invokes its SAM method on the target. A class with no defining
 * module is returned unchanged by tranform and skipped by registration.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodType;

public class LambdaSupport3 {
 
  private static final CoreLogger logger = CoreLogger.getInstance("Lambda");
  
  /**
   * Moves the "$$M$..." segment of a lambda proxy class name behind
   * its "$$Lambda..." part, when the latter follows it.
   */
  public static String fixName(String className, Class<?> cls) {
    // Example: for "a.B$$M$x$$Lambda$1", m is 3 and q is 8, so the result is "a.B" + "$$Lambda$1"
    // + "$$M$x", giving "a.B$$Lambda$1$$M$x".
    int m = className.indexOf("$$M$");
    if (m == -1) {
      return className;
    }
    int q = className.indexOf("$$Lambda");
    // A name without "$$Lambda", or with it ahead of the marker, is already in the wanted order.
    if (q == -1 || q < m) {
      return className;
    }
    String simple = className.substring(0, m);
    String qualifier = className.substring(q);
    String mes = className.substring(m, q);
    return simple + qualifier + mes;
  }
  
  public static byte[] tranform(byte[] b, Class<?> cls) {
    Module module = ReloadRegistry.getDefiningModule(cls);
    if (module == null) {
      return b;
    }
    VersionedClassReader cr = new VersionedClassReader(b);
    SuperClassResolvingWriter cw = SuperClassResolvingWriter.create(cls.getClassLoader(), cr);
    cr.accept(new LambdaClassVisitor(cw), 4);
    byte[] b2 = cw.toByteArray();
    ClassLoader cl = cls.getClassLoader();
    // Both the input bytes and the rewritten bytes are dumped under the reader's class name.
    ClassDumper.getInstance().dumpClass(cr.getClassName(), b, ClassStage.ORIGINAL, cl);
    ClassDumper.getInstance().dumpClass(cr.getClassName(), b2, ClassStage.INSTRUMENTED, cl);
    return b2;
  }
  
  public static void registerLambda(Class<?> innerCls, Class<?> cls, 
      Object invokedType, String samName, Object samMT, 
      int implKind, Class<?> implClass, String implName, String implDesc,
      Object instMT, Object altMD) {
  
    // Arguments arrive as Object and are cast to MethodType here, so a value of another type
    // throws ClassCastException.
    registerLambdaImpl(innerCls, cls, (MethodType)invokedType, samName, (MethodType)samMT, 
        implKind, implClass, implName, implDesc, (MethodType)instMT, altMD);
  }
  
  private static void registerLambdaImpl(
      final Class<?> innerCls, final Class<?> cls,
      final MethodType invokedType, final String samName, final MethodType samMT,
      final int implKind, final Class<?> implClass, final String implName, final String implDesc,
      final MethodType instMT, final Object altMD) {

    if (ReloadRegistry.getDefiningModule(cls) == null) {
      return;
    }
    // The lambda class is linked as a subtype of its declaring class before the lambda is
    // registered under that class.
    ReloadRegistry.linkSubtype(cls, innerCls);
    LambdaRegistry.forClass(cls).getLambdas().registerLambda(
        innerCls, cls, invokedType, samName, samMT, implKind, implClass, implName, implDesc, instMT, altMD);
  }
  
  /**
   * First the entry registered for the lambda's own class is found, then the best match for it in
   * the current version of the declaring class. When there is no match, the entry has no SAM
   * method, or the invocation throws (which is logged), the no-forwarding marker is returned.
   */
  public static Object forward(Object o, Object[] args) {
    Class<?> innerCls = o.getClass();
    Class<?> cls = ReloadRegistry.resolveClass(innerCls);
    
    // Entry registered for this lambda class.
    LambdaEntry origEntry = LambdaRegistry.forClass(cls).getLambdas().findByClass(innerCls);

    Class<?> cls2 = VersionResolver.getCurrentClass(cls);
    
    LambdaEntry entry = LambdaRegistry.forClass(cls2).getLambdas().findBestMatch(origEntry);
    
    Class<?>[] argCls = new Class<?>[args.length];
    for (int i = 0; i < args.length; i++) {
      // Each element of args must be non-null, since its runtime class is read here.
      argCls[i] = args[i].getClass();
    }
    
    if (entry != null) {
      
      InstanceCreator.prepareLambda(cls2, entry);
      
      // The lambda object is replaced by its lookup target in the current version's module before
      // the invocation.
      o = ReloadRegistry.getDefiningModule(cls2).lookupTarget((Reloadable)o, true, false);
      
      // Invoke for valid entries
      if (entry.samMethod != null){
        try {
          return ReflectionForwarder.methodInvokeDirect(entry.samMethod, o, ObjectConverter.convertArgumentsFor(args, argCls, cls2));
        } catch (Exception e) {
          logger.info("Error forwarding lambda invocation", e);  
        }
      }
    }
    // No forwarding
    return ReflectionForwarder.getNoForwardingObject();
  }
}
