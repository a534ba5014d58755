/*
 * Rewrites a Mojarra managed-bean manager class with Javassist so that its beans can be tracked
 * and reinitialized when their classes are reloaded. process adds the ReinitializableBeanManager
 * interface, a logger, a BeanTracker field and its getter, and generated clearState and
 * reinitializeBean methods. It then patches createAndPush, destroy and processEvent so the tracker
 * sees every bean created or destroyed. When the class has an eagerBeans field (the JSF 2 case),
 * it also patches register, create and getBuilder and makes the class a ClassEventListener that
 * re-registers @ManagedBean classes after a reload.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.mgbean.BeanRebuilder;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.JrManagedBeanConfigHandler;
import com.sun.faces.mgbean.ReinitializableBeanManager;

import javax.faces.context.FacesContext;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;

public class BeanManagerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Logs for this processor itself; jrLog is the separate logger that the generated code in the
   * patched class uses.
   */
  private static final Logger                     log = LoggerFactory.getLogger("Mojarra");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Javassist compiles the injected source strings using these imports, so short names such as
    // WeakReference, HashSet, BeanMonitor and ApplicationAssociate resolve.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage("javax.faces.bean");
    cp.importPackage("javax.faces.context");
    cp.importPackage("com.sun.faces.application.annotation");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.mgbean");
    cp.importPackage("com.sun.faces.application");

    // Add ReinitializableBeanManager interface
    ctClass.addInterface(cp.get(ReinitializableBeanManager.class.getName()));
    // logger
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Mojarra\");", ctClass));
    
    // Decided before clearState is generated, because that body may only mention eagerBeans when
    // the field exists, or it would not compile.
    boolean isJsf2 = isJsf2(ctClass);
    
    // add beanTracker field
    addBeanTracker(cp, ctClass);

    // add getBeanTracker method
    addGetBeanTrackerMethod(ctClass);

    // add clearState method
    addClearStateMethod(ctClass, isJsf2);
    
    // add reinitialize
    addReinitializeBean(ctClass);

    // patch createAndPush
    patchCreateAndPushMethod(cp, ctClass);

    // patch destroy
    patchDestroyMethod(ctClass);

    // patch processEvent
    patchProcessEventMethod(ctClass);
    
    // patchCreate must come before patchGetBuilder and implementClassEventListener, since it adds
    // the knownClasses field that their injected code uses.
    if (isJsf2) {
      patchRegister(ctClass);
      patchCreate(cp, ctClass);
      patchGetBuilder(ctClass);
      implementClassEventListener(cp, ctClass);
    }
  }

  /**
   * The inserted code runs after destroy returns normally and passes destroy's second argument to
   * the tracker; if there is no destroy method, only a debug message is logged.
   */
  private void patchDestroyMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodName = "destroy";
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      method.insertAfter("this.beanTracker.beanDestroyed($2);");
    } catch (NotFoundException e) {
      log.debug("Method '" + methodName + "' not found: " + e.getMessage());
    }
  }

  private void patchProcessEventMethod(CtClass ctClass) throws CannotCompileException {
    String methodName = "processEvent";
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      // Matches calls by method name alone, so every call named destroy inside processEvent is
      // kept via $proceed($$) and then reported; $2 here is the second argument of that call.
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("destroy"))
            m.replace("$_ = $proceed($$);this.beanTracker.beanDestroyed($2);");
        }
      });
    } catch (NotFoundException e) {
      // A missing processEvent is expected on JSF 1.2, so it is logged at info, not treated as an
      // error.
      log.info("Method '" + methodName + "' not found, looks like it's JSF 1.2: " + e.getMessage());
    }
  }

  /**
   * The initializer runs in each constructor, so every manager instance owns its own tracker; it
   * must be added before the getter and patches that reference beanTracker are compiled.
   */
  private void addBeanTracker(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(new CtField(cp.get(BeanTracker.class.getName()), "beanTracker", ctClass),
        "new BeanTracker();");
  }

  private void addGetBeanTrackerMethod(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public BeanTracker getBeanTracker() {"
        + "  return beanTracker;"
        + "}", ctClass));
  }

  /**
   * Empties the registered builders (and eager beans on JSF 2) and sets configPreprocessed to
   * false, so the configuration counts as not yet preprocessed.
   */
  private void addClearStateMethod(CtClass ctClass, boolean isJsf2) throws CannotCompileException {
    String eagerBeansStatement = isJsf2 ? "  eagerBeans.clear();" : "";
    ctClass.addMethod(CtNewMethod.make("public void clearState() {"
        + "  managedBeans.clear();" + eagerBeansStatement + "  configPreprocessed = false;"
        + "}", ctClass));
  }

  /**
   * Each overload is patched separately so that $_, the bean just created, is recorded under its
   * name; an overload that is not found is only logged at debug.
   */
  private void patchCreateAndPushMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException,
                                                                      NotFoundException {
    String methodName = "createAndPush";
    String addBeanToBeanTrackerStr = "beanTracker.addBean(name, $_);";

    CtClass[] params = cp.get(new String[]{ "java.lang.String", "com.sun.faces.mgbean.BeanBuilder",
        "javax.faces.context.FacesContext"});
    try {
      ctClass.getDeclaredMethod(methodName, params).insertAfter(addBeanToBeanTrackerStr);
    } catch (NotFoundException e) {
      log.debug("Method {} with 3 arguments not found", methodName);
    }

    params = cp.get(new String[]{ "java.lang.String", "com.sun.faces.mgbean.BeanBuilder",
        "com.sun.faces.el.ELUtils$Scope", "javax.faces.context.FacesContext"});
    try {
      ctClass.getDeclaredMethod(methodName, params).insertAfter(addBeanToBeanTrackerStr);
    } catch (NotFoundException e) {
      log.debug("Method {} with 4 arguments not found", methodName);
    }
  }

  /**
   * Names that are not managed return at once. An unbaked builder under lazy validation is
   * preprocessed first. Only builders that are BeanRebuilder instances rebuild the existing bean
   * with injectionProvider; other builders leave it as it is.
   */
  private void addReinitializeBean(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public void reinitializeBean(String name, Object bean, FacesContext context) {"
        + "  jrLog.info(\"Reinitializing bean '{}' with name '{}'\", bean, name);"
        + "  if (!isManaged(name)) {"
        + "    return;"
        + "  }"
        + "  BeanBuilder b = getBuilder(name);"
        + "  if ((this.lazyBeanValidation) && (!(b.isBaked()))) {"
        + "    preProcessBean(name, b);"
        + "  }"
        + "  if (b instanceof " + BeanRebuilder.class.getName() + ") {"
        + "    jrLog.info(\"Rebuilding bean '{}' with name '{}'\", bean, name);"
        + "    BeanRebuilder br = (BeanRebuilder) b;"
        + "    br.rebuild(bean, injectionProvider, context);"
        + "  }"
        + "}", ctClass));
  }
  
  /**
   * _beanExists carries the lookup from the inserted prologue to the epilogue. While BeanMonitor
   * is active, a name not yet registered is skipped by returning. An existing name is removed from
   * both maps so register adds it afresh. After that, the tracker reinitializes instances of the
   * builder's bean class. Example: on a reload of the class behind "cart", its old entry is
   * replaced and the live cart beans are rebuilt.
   */
  private void patchRegister(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod registerMethod = ctClass.getDeclaredMethod("register");
    registerMethod.addLocalVariable("_beanExists", CtClass.booleanType);
    registerMethod.insertBefore("_beanExists = managedBeans.containsKey(beanInfo.getName());"
        + "if (BeanMonitor.isActive()) {"
        + "  if (!_beanExists) {"
        + "    return;"
        + "  }"
        + "  managedBeans.remove(beanInfo.getName());"
        + "  eagerBeans.remove(beanInfo.getName());"
        + "}");
    registerMethod.insertAfter("if (_beanExists && BeanMonitor.isActive()) {"
        + "  BeanBuilder builder = getBuilder(beanInfo.getName());"
        + "  beanTracker.reinitialize((ReinitializableBeanManager)$0, builder.getBeanClass());"
        + "}");
  }

  private void patchGetBuilder(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod getBuilderMethod = ctClass.getDeclaredMethod("getBuilder");
    // Before the lookup, the bean class's reloadable hierarchy is recorded in knownClasses and the
    // reloader is asked to check that class, so a changed class is reloaded before its builder is
    // used; an unknown name adds nothing.
    getBuilderMethod.insertBefore("BeanBuilder builder = (BeanBuilder)this.managedBeans.get($1);"
        + "if (builder != null) {"
        + "  knownClasses.addAll(ReloaderUtil.getReloadableClassHierarchy(builder.getBeanClass()));"
        + "  ReloaderFactory.getInstance().checkAndReload(builder.getBeanClass());"
        + "}");
  }

  private void patchCreate(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Wrapped with Collections.synchronizedSet so each add and contains call is synchronized on
    // the set.
    ctClass.addField(CtField.make("private Set knownClasses = Collections.synchronizedSet(new HashSet());", ctClass));

    CtClass[] params = null;
    try {
      params = cp.get(new String[]{ String.class.getName(),
          FacesContext.class.getName()});
      CtMethod m = ctClass.getDeclaredMethod("create", params);
      m.insertBefore("BeanBuilder builder = (BeanBuilder) this.managedBeans.get($1);"
          + "if (builder != null) {"
          + "  knownClasses.addAll(ReloaderUtil.getReloadableClassHierarchy(builder.getBeanClass()));"
          + "  ReloaderFactory.getInstance().checkAndReload(builder.getBeanClass());"
          + "}");
    } catch (NotFoundException e) {
      // A missing create(String, FacesContext) is logged at error, but knownClasses is still
      // added, so later generated code that uses it still compiles.
      log.error(e);
    }
  }
  
  private void implementClassEventListener(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    ctClass.addField(CtField.make("private ApplicationAssociate applicationAssociate;", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() {"
        + "  return ClassEventListener.PRIORITY_WEB;"
        + "}", ctClass));

    // Only classes seen through create or getBuilder and annotated @ManagedBean are handled; an
    // NPE from getCurrentInstance ends the call quietly. The annotation is collected and processed
    // with the associate captured at construction, inside BeanMonitor, so the patched register
    // replaces existing beans. The finally block always exits the monitor and restores the
    // caller's associate.
    CtMethod onClassEventMethod =
      CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
          + "  if (LOGGER == null || !knownClasses.contains(clazz)) {"
          + "    return;"
          + "  }"
          + "  ApplicationAssociate aa = null;"
          + "  try {"
          + "    aa = ApplicationAssociate.getCurrentInstance();"
          + "  } catch (NullPointerException ex) {"
          + "    return;"
          + "  }"
          + "  ManagedBean mb = (ManagedBean)clazz.getAnnotation(ManagedBean.class);"
          + "  if (mb == null) {"
          + "    return;"
          + "  }"
          + "  ManagedBeanConfigHandler mbc = new ManagedBeanConfigHandler();  "
          + JrManagedBeanConfigHandler.class.getName() + " jrmbc = (" + JrManagedBeanConfigHandler.class.getName() + ") mbc;"
          + "  ApplicationAssociate.setCurrentInstance(applicationAssociate);"
          + "  BeanMonitor.enter();"
          + "  try {"
          + "    mbc.collect(clazz, mb);"
          + "    jrmbc.processBeans(this);"
          + "  } finally {"
          + "    BeanMonitor.exit();"
          + "    ApplicationAssociate.setCurrentInstance(aa);"
          + "  }"
          + "}", ctClass);
    ctClass.addMethod(onClassEventMethod);

    // Only constructors that call super are patched, so a constructor that delegates through
    // this(...) does not register the listener a second time. The reloader holds the listener
    // through a WeakReference, bound to the context class loader.
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      if (constructor.callsSuper())
        constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference("
            + ClassEventListenerUtil.class.getName()
            + ".bindContextClassLoader($0)));"
            + "applicationAssociate = ApplicationAssociate.getCurrentInstance();");
    }
  }
  
  /**
   * The presence of the eagerBeans field is the only test used to tell JSF 2 from JSF 1.2.
   */
  private boolean isJsf2(CtClass ctClass) {
    try {
      ctClass.getDeclaredField("eagerBeans");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
