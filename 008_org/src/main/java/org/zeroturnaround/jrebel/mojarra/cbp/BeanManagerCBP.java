package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.mgbean.BeanRebuilder;
import com.sun.faces.mgbean.BeanTracker;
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

/**
 * Patches Mojarra's BeanManager so that managed beans are tracked and can be
 * reinitialized when their classes or configuration change.
 */
public class BeanManagerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Mojarra");

  /**
   * Order matters: the imports must be registered before any snippet is compiled, and the
   * beanTracker field must exist before any code that refers to it. Javassist compiles each
   * snippet against the class as it stands at that moment.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Prepare import list
    cp.importPackage("java.lang.ref");
    // The injected snippets use short names such as BeanTracker, BeanMonitor, ReloaderFactory,
    // WeakReference and ManagedBean, and these resolve only through the imports here.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("javax.faces.bean");
    cp.importPackage("javax.faces.context");
    cp.importPackage("com.sun.faces.application.annotation");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.mgbean");

    // Add new interface to be implemented
    ctClass.addInterface(cp.get(ReinitializableBeanManager.class.getName()));

    /* First we check whether this is JSF 2 or previous version of it.
       In JSF 2 BeanManager has field named eagerBeans, we shall check for it:
     */
    boolean isJsf2 = isJsf2(ctClass);

    // From now we can start with public methods implementation:

    addBeanTracker(cp, ctClass);
    // The getter and the snippets inserted below refer to beanTracker, so addBeanTracker must run
    // before them.
    addGetBeanTrackerMethod(ctClass);
    // eagerBeans is referenced only when isJsf2 is true, because a class without that field would
    // fail to compile clearState.
    addClearStateMethod(ctClass, isJsf2);
    addReinitializeBean(ctClass);

    // And also patch some methods
    patchCreateAndPushMethod(cp, ctClass);
    patchDestroyMethod(ctClass);
    patchProcessEventMethod(ctClass);

    // These patches rely on parts that only the eagerBeans variant has: the eagerBeans field, and
    // a register method with a beanInfo parameter. register and getBuilder are not guarded, so a
    // missing one throws NotFoundException out of process.
    if (isJsf2) {
      patchRegister(ctClass);
      patchCreate(cp, ctClass);
      patchGetBuilder(ctClass);
      patchConstructors(ctClass);
      implementClassEventListener(cp, ctClass);
    }
  }

  /**
   * $2 is destroy's second argument. insertAfter runs only when destroy returns normally, so a
   * bean whose destroy throws stays tracked.
   */
  private void patchDestroyMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodName = "destroy";
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      /* Add call to beanTracker like:
         this.beanTracker.beanDestroyed($2);
       */
      method.insertAfter("this.beanTracker.beanDestroyed($2);");
    } catch (NotFoundException e) {
      LOG.log("Method '" + methodName + "' not found: " + e.getMessage());
    }
  }

  /**
   * Inside a replaced call, $2 is the second argument of that destroy call, not of processEvent. A
   * missing processEvent is only logged.
   */
  private void patchProcessEventMethod(CtClass ctClass) throws CannotCompileException {
    String methodName = "processEvent";
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      // create call to bean tracker & add it to all destroy(...) method calls
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Calls are matched by name alone, so every call named destroy gets the tracker call
          // whatever its owner. Each such call needs at least two arguments, or the replacement
          // fails to compile.
          if (m.getMethodName().equals("destroy")) {
            m.replace("$_ = $proceed($$);" + "this.beanTracker.beanDestroyed($2);");
          }
        }
      });
    } catch (NotFoundException e) {
      LOG.log("Method '" + methodName + "' not found, looks like it's JSF 1.2: " + e.getMessage());
    }
  }

  /**
   * The initializer runs when each BeanManager is constructed, so every manager owns its own
   * tracker.
   */
  private void addBeanTracker(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // create a field of specified type, but does not add accessors (such as setter)
    ctClass.addField(new CtField(cp.get(BeanTracker.class.getName()), "beanTracker", ctClass),
                     "new BeanTracker();");
  }

  private void addGetBeanTrackerMethod(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod
        .make("public BeanTracker getBeanTracker() {" + "  return beanTracker;" + "}", ctClass));
  }

  private void addClearStateMethod(CtClass ctClass, boolean isJsf2) throws CannotCompileException {
    // If this is JSF 2, then let's have eagerBeans in clearState method
    String eagerBeansStatement = isJsf2 ? "  eagerBeans.clear();" : "";
    ctClass.addMethod(CtNewMethod.make("public void clearState() {"
        + "  managedBeans.clear();" + eagerBeansStatement + "  configPreprocessed = false;" + "}",
                                       ctClass));
  }

  private void patchCreateAndPushMethod(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // register the created bean in beanTracker after createAndPush returns
    String methodName = "createAndPush";
    // name is createAndPush's parameter and $_ is the bean it returns.
    String addBeanToBeanTrackerStr = "beanTracker.addBean(name, $_);";
    // The two overloads are tried independently and a missing one is only logged. If neither
    // exists, no bean created by createAndPush is ever added to the tracker.
    CtClass[] params =
        cp.get(new String[] {"java.lang.String", "com.sun.faces.mgbean.BeanBuilder",
                             "javax.faces.context.FacesContext",});

    try {
      ctClass.getDeclaredMethod(methodName, params)
        .insertAfter(addBeanToBeanTrackerStr);
    } catch (NotFoundException e) {
      LOG.log("Method " + methodName + " with 3 arguments not found");
    }

    params = cp.get(new String[] { "java.lang.String", "com.sun.faces.mgbean.BeanBuilder",
                                   "com.sun.faces.el.ELUtils$Scope", "javax.faces.context.FacesContext" });
    try {
      ctClass.getDeclaredMethod(methodName, params)
        .insertAfter(addBeanToBeanTrackerStr);
    } catch (NotFoundException e) {
      LOG.log("Method " + methodName + " with 4 arguments not found");
    }
  }

  /**
   * Names that are not managed are ignored. With lazyBeanValidation, an unbaked builder is
   * preprocessed first. Only builders that are BeanRebuilder instances rebuild the bean; for any
   * other builder the call does nothing.
   */
  private void addReinitializeBean(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "public void reinitializeBean(String name, Object bean, FacesContext context) {"
            + "  if (!isManaged(name)) {" + "    return;" + "  }"
            + "  BeanBuilder b = getBuilder(name);"
            + "  if ((this.lazyBeanValidation) && (!(b.isBaked()))) {"
            + "    preProcessBean(name, b);"
            + "  }" + "  if (b instanceof " + BeanRebuilder.class.getName() + ") {"
            + "    BeanRebuilder br = (BeanRebuilder) b;"
            + "    br.rebuild(bean, injectionProvider, context);" + "  }" + "}", ctClass));
  }

  /**
   * _beanExists is added as a method-wide local so that the code inserted before and after the
   * body share it. A variable declared inside the insertBefore snippet would be out of scope in
   * insertAfter. While BeanMonitor is active, unknown names return early, so a reload only
   * replaces existing beans and never adds new ones.
   */
  private void patchRegister(CtClass ctClass) throws NotFoundException, CannotCompileException {
    /* Patches the existing register(...) method so that a bean that is
     * registered again while BeanMonitor is active replaces the old
     * definition and its tracked instances get reinitialized.
     */
    CtMethod oldMethod = ctClass.getDeclaredMethod("register");

    /*
     * Local variable remembering whether the bean was already registered
     *
     * boolean _beanExists = ...
     */
    oldMethod.addLocalVariable("_beanExists", CtClass.booleanType);

    /*
     * Added to the beginning of the method:
     *
     * Checks if managed bean already exists in managedBeans and, while
     * BeanMonitor is active, skips new beans and removes existing ones.
     */
    oldMethod.insertBefore(
        "_beanExists = managedBeans.containsKey(beanInfo.getName());"
        + "if (BeanMonitor.isActive()) {"
        + "  if (!_beanExists) {"
        + "    return;"
        + "  }"
        + "  managedBeans.remove(beanInfo.getName());"
        + "  eagerBeans.remove(beanInfo.getName());"
        + "}"
        );

    /*
     * Added to the end of the method:
     *
     * BeanBuilder builder = getBuilder(beanInfo.getName());
     * beanTracker.reinitialize((ReinitializableBeanManager)$0, builder.getBeanClass());
     */
    oldMethod.insertAfter(
        "if (_beanExists && BeanMonitor.isActive()) {"
        + "  BeanBuilder builder = getBuilder(beanInfo.getName());"
        + "  beanTracker.reinitialize((ReinitializableBeanManager)$0, builder.getBeanClass());"
        + "}");
  }

  /**
   * The class is checked and reloaded before the builder is handed out, so callers see the current
   * bean class. Unknown names (null builder) skip the check.
   */
  private void patchGetBuilder(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Check the bean class for changes before its builder is returned
    ctClass.getDeclaredMethod("getBuilder").insertBefore(
        "BeanBuilder builder = (BeanBuilder)this.managedBeans.get($1);"
        + "if (builder != null) {"
        + "  ReloaderFactory.getInstance().checkAndReload(builder.getBeanClass());"
        + "}");
  }

  /**
   * This is the same check as in getBuilder, but a missing create is logged as an error instead of
   * aborting process.
   */
  private void patchCreate(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    /*
     * Signature of create method is like:
     *
     * public Object create(String managedBeanName, FacesContext context)
     */
    CtMethod m;
    try {
      CtClass[] params = cp.get(new String[] { String.class.getName(), FacesContext.class.getName() });

      m = ctClass.getDeclaredMethod("create", params);
      m.insertBefore(
          "BeanBuilder builder = (BeanBuilder)this.managedBeans.get($1);"
          + "if (builder != null) {"
          + "  ReloaderFactory.getInstance().checkAndReload(builder.getBeanClass());"
          + "}");
    } catch (NotFoundException e) {
      LOG.error(e);
    }
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // now add the interface methods
    ctClass.addMethod(
                      CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_WEB;}", ctClass));

    // called when bean class is updated
    CtMethod onClassEventMethod = CtNewMethod
        .make("public void onClassEvent(int eventType, Class clazz) {"
                  // first process only bean updated events
                  + "  if (eventType != ClassEventListener.EVENT_RELOADED || LOGGER == null) {"
                  + "    return;"
                  + "  }"
                  // Get current faces context.
                  + "  FacesContext context = null;"
                  + "  try {"
                  + "    context = FacesContext.getCurrentInstance();"
                  + "  } catch (NullPointerException ex) {"
                  + "  }"
                  // If there is no faces context, do nothing.
                  + "  if (context == null) {" + "    return;" + "  }"
                  // process only @ManagedBean annotated classes
                  + "  ManagedBean mb = (ManagedBean)clazz.getAnnotation(ManagedBean.class);"
                  + "  if (mb == null) {" + "    return;" + "  }" + "  ManagedBeanConfigHandler mbc = new ManagedBeanConfigHandler();"
                  + "  BeanMonitor.enter();" + "  try {"
                  // load annotation info about bean class and register it
                  + "    mbc.collect(clazz, mb);"
                  // Push bean from ManagedBeanConfigHandler to faces
                  + "    mbc.push(context);" + "  } finally {" + "    BeanMonitor.exit();" + "  }" + "}", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }

  /**
   * Every constructor registers the new manager as a reload listener. Wrapping it in a
   * WeakReference means the registration alone does not keep the manager reachable.
   */
  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }
  }

  /**
   * The presence of eagerBeans is the only signal used to choose the JSF 2 path.
   */
  private boolean isJsf2(CtClass ctClass) {
    try {
      ctClass.getDeclaredField("eagerBeans");
      return true; // If no exception was thrown, then we are probably dealing with JSF 2.x here
    } catch (NotFoundException e) {
      return false; // JSF 1.x
    }
  }
}
