/*
 * Rewrites Spring's listable bean factory class at load time with Javassist so that bean
 * definitions can be re-registered and new singletons created after startup. process first adds
 * stub methods to superclasses, then adds the JrDefaultListableBeanFactory interface and its
 * methods, instruments registerBeanDefinition and preInstantiateSingletons, and finally counts
 * monitor entries in those two methods. The added volatile flag jr_preInstantiateSingletonsCalled
 * is the shared state: it stays false until the first preInstantiateSingletons returns, and only
 * then do the reload checks and incremental instantiation take effect. beanDefinitionMap serves as
 * the lock for changes to definitions.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.bundled.javassist.bytecode.Bytecode;
import org.zeroturnaround.bundled.javassist.bytecode.CodeIterator;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.Opcode;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultListableBeanFactoryCBP extends JavassistClassBytecodeProcessor {
  /**
   * Adds a copy of destroySingleton named jrDestroySingleton to DefaultSingletonBeanRegistry, and
   * an empty jrRemoveBeanDefinition to the direct superclass, so that the
   * super.jrRemoveBeanDefinition call compiled in overrideRemoveBeanDefinition resolves; it
   * therefore has to run before that method.
   */
  private void prepareDependencies(ClassPool cp, CtClass jrDefaultListableBeanFactory) throws Exception {
    CtClass dsbr = cp.get("org.springframework.beans.factory.support.DefaultSingletonBeanRegistry");
    CtMethod destroySingleton = dsbr.getDeclaredMethod("destroySingleton");
    dsbr.addMethod(CtNewMethod.copy(destroySingleton, "jrDestroySingleton", dsbr, null));
    CtClass superClass = jrDefaultListableBeanFactory.getSuperclass();
    superClass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String beanName) {}", superClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the Javassist source strings below use short names such as Logger,
    // JrBeanReloader, BeanDefinition, Map and List.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.zeroturnaround.javarebel");

    prepareDependencies(cp, ctClass);

    // loadClass resolves the interface through Class.forName, so it fails with
    // NoClassDefFoundError if the interface is not visible; only its name is then looked up in the
    // pool.
    ctClass.addInterface(cp.get(loadClass("org.springframework.beans.JrDefaultListableBeanFactory").getName()));

    overrideRemoveBeanDefinition(cp, ctClass);
    addGetBeanFactoryData(cp, ctClass);

    // The order matters: the flag field added in addIsPreinstantiateSingletonsCalled must exist
    // before the methods that compile against it, and the __enterLock and __exitLock methods must
    // exist before processLock emits calls to them.
    patchRegisterBeanDefinition(ctClass);
    addIsPreinstantiateSingletonsCalled(ctClass);
    addJrReinstantiateSingletons(ctClass);
    addGetNewSingletons(cp, ctClass);
    patchPreInstantiateSingletons(cp, ctClass);

    addReloadChecksToMethods(ctClass);

    addGetBeanFactoryLock(ctClass);
    addReloaderSupport(ctClass);

    addLockingMethods(ctClass);
    addFindAnnotationOnBean(ctClass);

    // processLock runs last, after every source-level edit, so the counting calls are added to the
    // final bytecode of both methods.
    CtMethod preInstantiateSingletons = ctClass.getDeclaredMethod("preInstantiateSingletons");
    processLock(ctClass, preInstantiateSingletons);


    CtMethod registerBeanDefinition = ctClass.getDeclaredMethod("registerBeanDefinition");
    processLock(ctClass, registerBeanDefinition);

    ctClass.addMethod(CtNewMethod.make("public Object jrGetLifecycleProcessor() {" +
                                       "  return null;" +
                                       "}", ctClass));


    // Returns the factory's own map field, not a copy.
    ctClass.addMethod(CtNewMethod.make("public Map jrGetBeanDefinitionMap() {" +
                                       "  return this.beanDefinitionMap;" +
                                       "}", ctClass));
  }

  /**
   * getDeclaredMethod only looks at methods declared in this class, so an inherited
   * findAnnotationOnBean still leads to the variant that returns null.
   */
  private void addFindAnnotationOnBean(CtClass ctClass) throws CannotCompileException {
    String methodCall;
    try {
      ctClass.getDeclaredMethod("findAnnotationOnBean");
      methodCall = "findAnnotationOnBean(beanName, annotationType);";
    } catch (NotFoundException e) {
      methodCall = "null;";
    }
    ctClass.addMethod(CtNewMethod.make("public Object jrFindAnnotationOnBean(String beanName, Class annotationType) {" +
                                       "  return " + methodCall + "}", ctClass));
  }

  /**
   * If the class declares removeBeanDefinition, the added method delegates to it and swallows
   * NoSuchBeanDefinitionException, so removing an unknown name does nothing. If it doesn't, the
   * method removes the name itself from both the map and the names list while holding the map's
   * lock, after calling the superclass stub added in prepareDependencies.
   */
  private void overrideRemoveBeanDefinition(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    try {
      ctClass.getDeclaredMethod("removeBeanDefinition");
      ctClass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String beanName) {" +
                                         "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
                                         "  log.trace(\"Removing bean definition: \" + beanName);" +
                                         "  try {" +
                                         "    removeBeanDefinition(beanName);" +
                                         "  } catch (NoSuchBeanDefinitionException ignore) {}" +
                                         "}", ctClass));  // will override public void jrRemoveBeanDefinition(String beanName) {}
    } catch (NotFoundException e) {
      ctClass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String beanName) {" +
                                         "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
                                         "  log.trace(\"Removing bean definition: \" + beanName);" +
                                         "  synchronized (beanDefinitionMap) {" +
                                         "    super.jrRemoveBeanDefinition(beanName);" +
                                         "    beanDefinitionMap.remove(beanName);" +
                                         "    beanDefinitionNames.remove(beanName);" +
                                         "  }" +
                                         "}", ctClass)); // will override public void jrRemoveBeanDefinition(String beanName) {}
    }
  }

  /**
   * Every factory instance gets its own JrBeanFactoryData, created by the field initializer.
   */
  private void addGetBeanFactoryData(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(new CtField(cp.get(loadClass("org.springframework.beans.JrBeanFactoryData").getName()),
                                 "__data", ctClass), "new JrBeanFactoryData()");
    ctClass.addMethod(CtNewMethod.make("public JrBeanFactoryData getBeanFactoryData() {" +
                                       "  return __data;" +
                                       "}", ctClass));
  }

  /**
   * While JrBeanReloader reports that definitions are being reloaded, calls to removeSingleton
   * inside registerBeanDefinition are skipped, so the existing singleton instance is kept. The
   * prelude passes this, the bean name and the definition to beforeRegisterBeanDefinition, and a
   * true result cancels the whole registration. Because instrument runs first, the prelude itself
   * is not edited.
   */
  private void patchRegisterBeanDefinition(CtClass ctClass) throws NotFoundException, CannotCompileException {

    CtMethod registerBeanDefinition = ctClass.getDeclaredMethod("registerBeanDefinition");
    registerBeanDefinition.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeSingleton".equals(m.getMethodName())) {
          m.replace(
              "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
              "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
              "  log.trace(\"Skip removing singleton while registering definition: \" + $1);" +
              "} else $proceed($$);");
        }
      }
    });
    registerBeanDefinition.insertBefore("if (JrBeanReloader.beforeRegisterBeanDefinition($0, $1, $2)) {" +
                                        "  return;" +
                                        "}");
  }

  private void addIsPreinstantiateSingletonsCalled(CtClass ctClass) throws CannotCompileException {
    // volatile so that threads running the reload checks see the value written by the code
    // appended to preInstantiateSingletons.
    ctClass.addField(CtField.make("private volatile boolean jr_preInstantiateSingletonsCalled;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean isPreInstantiateSingletonsCalled() {" +
                                       "  return jr_preInstantiateSingletonsCalled;" +
                                       "}", ctClass));

  }

  /**
   * Before the first preInstantiateSingletons has finished, this does nothing, so a reload cannot
   * trigger singleton creation early.
   */
  private void addJrReinstantiateSingletons(CtClass ctClass) throws CannotCompileException {
    final CtMethod jrReInstantiateSingletons = CtNewMethod.make(
        "public void jrReInstantiateSingletons() throws BeansException {" +
        "  if (!jr_preInstantiateSingletonsCalled) {" +
        "    return;" +
        "  }" +
        "  preInstantiateSingletons();" +
        "}", ctClass);
    ctClass.addMethod(jrReInstantiateSingletons);
  }

  /**
   * Uses getMergedLocalBeanDefinition when AbstractBeanFactory declares it, and otherwise keeps
   * the getMergedBeanDefinition default, which the empty catch leaves in place.
   */
  private void addGetNewSingletons(ClassPool cp, CtClass ctClass) throws CannotCompileException {

    String methodName = "getMergedBeanDefinition";
    try {
      CtClass abstractBeanFactory = cp.get("org.springframework.beans.factory.support.AbstractBeanFactory");
      abstractBeanFactory.getDeclaredMethod("getMergedLocalBeanDefinition");
      methodName = "getMergedLocalBeanDefinition";
    } catch (NotFoundException e) {
    }

    // Before the first preinstantiation this returns a copy of all names. After it, every name
    // that checkSkipBeanDefinition accepts is removed from the copy: for names [a, b, c] where a
    // and c are skipped, the result is [b]. Working on a copy keeps beanDefinitionNames itself
    // unchanged, and the map lock keeps it from changing during the loop.
    ctClass.addMethod(CtNewMethod.make("public List getNewSingletons() {" +
                                       "  synchronized(beanDefinitionMap) {" +
                                       "    if (!jr_preInstantiateSingletonsCalled) {" +
                                       "      return new ArrayList(beanDefinitionNames);" +
                                       "    }" +
                                       "    List result = new ArrayList(beanDefinitionNames);" +
                                       "    for (Iterator i = result.iterator(); i.hasNext();) {" +
                                       "      String name = (String) i.next();" +
                                       "      String beanName = transformedBeanName(name);" +
                                       "      BeanDefinition bd = " + methodName + "(beanName);" +
                                       "      if (JrBeanReloader.checkSkipBeanDefinition(this, beanName, bd)) {" +
                                       "        i.remove();" +
                                       "      }" +
                                       "    }" +
                                       "    Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
                                       "    log.trace(\"New singletons: \" + result);" +
                                       "    return result;" +
                                       "  }" +
                                       "}", ctClass));
  }


  /**
   * On the first call newBeanNames holds every name and the body runs as usual. On later calls it
   * returns at once when there are no new names, and otherwise reports them through
   * beanDefinitionsAdded. Every access to beanDefinitionNames in the body is replaced with
   * newBeanNames, so only the new beans are instantiated.
   */
  private void patchPreInstantiateSingletons(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("preInstantiateSingletons");

    m.addLocalVariable("newBeanNames", cp.get(loadClass("java.util.List").getName()));
    m.insertBefore(
        "newBeanNames = getNewSingletons();" +
        "if (jr_preInstantiateSingletonsCalled) {" +
        "  if (newBeanNames.isEmpty()) {" +
        "    return;" +
        "  }" +
        "  JrBeanReloader.beanDefinitionsAdded(this, newBeanNames);" +
        "}");

    m.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.getFieldName().equals("beanDefinitionNames")) {
          f.replace("$_ = newBeanNames;");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("isInfoEnabled".equals(m.getMethodName())) {
          // The info-level log is suppressed on repeat runs, because isInfoEnabled becomes false
          // once the flag is set.
          m.replace("$_ = $proceed($$) && !jr_preInstantiateSingletonsCalled;");
        }
      }
    });

    // The flag is set only at the end, so the whole first run still sees false, and
    // beansMayHaveChanged is only called for later runs that found new names.
    m.insertAfter(
        "if (jr_preInstantiateSingletonsCalled && !newBeanNames.isEmpty()) {" +
        "  JrBeanReloader.beansMayHaveChanged(this, newBeanNames);" +
        "}" +
        "jr_preInstantiateSingletonsCalled = true;");
  }

  /**
   * Adds a getSingleton that only calls super, so this class declares a method that can take the
   * reload check. If it can't be compiled, the exception is ignored, and the loop then skips
   * getSingleton unless the class already declares one.
   */
  private void addReloadChecksToMethods(CtClass ctClass) throws CannotCompileException {

    try {
      ctClass.addMethod(CtNewMethod.make("protected Object getSingleton(String beanName, boolean allowEarlyReference){" +
                                         "  return super.getSingleton(beanName, allowEarlyReference);" +
                                         "}", ctClass)); // will override protected Object getSingleton(String beanName, boolean allowEarlyReference)
    } catch (CannotCompileException e) {
    }

    // When a name is overloaded, getDeclaredMethod returns a single one of the overloads, so only
    // that one gets the check. Names that the class does not declare are skipped by the empty
    // catch.
    String[] methods = new String[]{"getBeanDefinition",
                                    "containsBeanDefinition",
                                    "getBeanDefinitionNames",
                                    "getBeanDefinitionCount",
                                    "isBeanNameInUse",
                                    "getSingleton"};
    for (int i = 0; i < methods.length; i++) {
      try {
        CtMethod method = ctClass.getDeclaredMethod(methods[i]);
        method.insertBefore(
            "if (jr_preInstantiateSingletonsCalled) " +
            " JrBeanReloader.checkAndReloadBeanDefinitions(this);");
      } catch (NotFoundException e) {}
    }
  }

  /**
   * Returns the same map object that getNewSingletons and jrRemoveBeanDefinition lock on, so
   * outside callers can use the same lock.
   */
  private void addGetBeanFactoryLock(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public Object getBeanFactoryLock() {" +
                                       "  return beanDefinitionMap;" +
                                       "}", ctClass));
  }

  /**
   * The rest of JrDefaultListableBeanFactory: the factory's JrBeanReloader, made on first use, and
   * the singleton lookups it relies on.
   */
  private void addReloaderSupport(CtClass ctClass) throws CannotCompileException {
    // Created on first call inside a synchronized getter, so each factory ends up with a single
    // reloader.
    ctClass.addField(CtField.make("private JrBeanReloader __reloader;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public synchronized JrBeanReloader getReloader() {" +
                                       "  if (__reloader == null) {" +
                                       "    __reloader = new JrBeanReloader(this);" +
                                       "  }" +
                                       "  return __reloader;" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Map jrGetSingletons() {" +
                                       "  return JrDefaultListableBeanFactoryUtil.getSingletons(this);" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean hasSingletonClass(Class klass) {" +
                                       "  return JrDefaultListableBeanFactoryUtil.hasSingletonClass(this, klass);" +
                                       "}", ctClass));
    // Populates an existing bean instance's properties from the given definition by wrapping the
    // instance in a BeanWrapperImpl.
    ctClass.addMethod(CtNewMethod.make("public void jrAutowire(String beanName, Object bean, RootBeanDefinition bd) {" +
                                       "  populateBean(beanName, bd, new BeanWrapperImpl(bean));" +
                                       "}", ctClass));
  }

  /**
   * __lockCount counts monitors that the two patched methods have entered but not yet left; all
   * three methods synchronize on the factory, and isLocked is true while the count is nonzero. For
   * a method with one synchronized block, the count goes to 1 on entry and back to 0 on exit.
   */
  private void addLockingMethods(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(new CtField(CtClass.intType, "__lockCount", ctClass));
    ctClass.addMethod(CtNewMethod.make("private synchronized void __enterLock() {" +
                                       "  __lockCount++;" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("private synchronized void __exitLock() {" +
                                       "  __lockCount--;" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public synchronized boolean isLocked() {" +
                                       "  return __lockCount != 0;" +
                                       "}", ctClass));
  }

  /**
   * Walks the raw bytecode and inserts this.__enterLock() or this.__exitLock() before the
   * instruction that follows each MONITORENTER or MONITOREXIT, that is, just after the monitor is
   * taken or released. The compiler also emits MONITOREXIT on the exception path of a synchronized
   * block, so that exit is counted too. A synchronized method modifier produces none of these
   * opcodes and is not counted.
   */
  private void processLock(CtClass ctClass, CtMethod method) throws NotFoundException, BadBytecode {
    ConstPool cp = method.getMethodInfo().getConstPool();
    CodeIterator cit = method.getMethodInfo().getCodeAttribute().iterator();
    while (cit.hasNext()) {
      int pos = cit.next();
      int c = cit.byteAt(pos);
      if (c == Opcode.MONITORENTER) {
        Bytecode b = new Bytecode(cp);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__enterLock", "()V");
        cit.insert(b.get());
      } else if (c == Opcode.MONITOREXIT) {
        Bytecode b = new Bytecode(cp);
        b.addAload(0);
        b.addInvokespecial(ctClass, "__exitLock", "()V");
        cit.insert(b.get());
      }
    }
    // Recomputed because each inserted aload pushes an extra stack slot.
    method.getMethodInfo().getCodeAttribute().computeMaxStack();
  }


  /**
   * Turns a ClassNotFoundException from Class.forName into a NoClassDefFoundError that carries it
   * as the cause.
   */
  private static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
