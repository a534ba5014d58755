/*
 * Instruments Guice's injector implementation so bindings of a reloaded class can be dropped and
 * rebuilt. Each new injector reports the Guice version and registers itself with
 * GuiceComponentReloader. Instance-getting methods are wrapped so that the injector is the
 * reloader's current injector for the length of the call. getInstance(Class) first asks the
 * reloader factory to check the class. A jrremove method is added in one of two forms, chosen by
 * whether an injectors field exists. getImplicitBinding is edited to build JrImplicitBinding
 * objects.
 */
package com.talnolio.javarebel.guice.cbp;

import com.google.inject.GuiceComponentReloader;
import com.google.inject.JrRemove;
import com.google.inject.JrSingleton;
import com.google.inject.Key;
import com.talnolio.javarebel.guice.VersionDetector;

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
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class InjectorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @SuppressWarnings("deprecation")
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    
    classPool.importPackage("com.google.inject");
    classPool.importPackage("org.zeroturnaround.javarebel");
    // importPackage also takes a full class name, which lets the version-report source below name
    // these classes simply.
    classPool.importPackage(VersionStats.class.getName());
    classPool.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    classPool.importPackage(VersionDetector.class.getName());

    ctClass.addInterface(classPool.get(JrRemove.class.getName()));
    
    // report the detected guice version
    CBPs.process(classPool, ctClass)
    .insertAfterLeafCtors(
        "new VersionStats(\"guice\",   new MajorMinorOnlyFrameworkVersion(    new VersionDetector(getClass())  )).report();");

    // Appended to each declared constructor, so the finished instance ($0) is passed to
    // registerInjector.
    CtConstructor[] ctrs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctrs.length; i++) {
      ctrs[i].insertAfter("" + (GuiceComponentReloader.class.getName()) + ".registerInjector($0);");
    }

    // set the current injector in context while processing the methods that are getting instances
    setCurrentInjector(ctClass, ctClass.getDeclaredMethod("getInstance", new CtClass[] { classPool.get(Key.class
        .getName()) }));
    setCurrentInjector(ctClass, ctClass.getDeclaredMethod("getInstance", new CtClass[] { classPool
        .get(Class.class.getName()) }));
    // If createUninitializedBinding is absent, the method named createUnitializedBinding is tried
    // instead. If neither exists, nothing is wrapped.
    try {
      setCurrentInjector(ctClass, ctClass.getDeclaredMethod("createUninitializedBinding"));
    } catch (NotFoundException e) {
      try {
        setCurrentInjector(ctClass, ctClass.getDeclaredMethod("createUnitializedBinding"));
      } catch (NotFoundException e1) {
      }
    }

    // ContextualCallable may live in either package depending on the guice version
    CtClass contextualCallable = JavassistUtil.getFirstExistingClass(classPool, new String[] { "com.google.inject.internal.ContextualCallable", "com.google.inject.ContextualCallable" });
    // When neither ContextualCallable name resolves, callInContext stays unwrapped.
    if (contextualCallable != null) {
      setCurrentInjector(ctClass, ctClass.getDeclaredMethod("callInContext", new CtClass[] { contextualCallable }));
    }

    try {
      // Used only as an existence test. A NotFoundException routes control to the jit-binding form
      // of jrremove.
      ctClass.getDeclaredField("injectors");
      // Removes the key from injectors and constructors. It also removes the key from
      // implicitBindings, unless the stored binding is a JrSingleton whose isSingleton() is true.
      // That map is read and changed under its own lock.
      ctClass.addMethod(CtNewMethod.make("public void jrremove(Object o) {" +
          "  injectors.remove(o);" +
          "  constructors.remove(o);" +
          "  synchronized (implicitBindings) {" +
          "    Object binding = implicitBindings.get(o);" +
          "    if (!(binding instanceof " + JrSingleton.class.getName() + ")" +
          "         || !(((" + JrSingleton.class.getName() + ")binding).isSingleton())" +
          "         ) {" +
          "      implicitBindings.remove(o);" +
          "    }" +
          "  }" +
          "}", ctClass));
      
    } catch (NotFoundException e) {
      // no injectors field: remove through the jit bindings instead
      classPool.importPackage("java.util");
      // Tells the jrremove source below whether to record removed keys. It does so only when
      // getExistingBinding exists, because only then is oldJitBindings added.
      boolean hasGetExistingBinding = true;
      try {
        CtMethod getExistingBinding = ctClass.getDeclaredMethod("getExistingBinding");
        ctClass.addField(CtField.make("private final Set oldJitBindings = Collections.synchronizedSet(new HashSet());", ctClass));
        // A key recorded at removal time is taken out of the set and answered by getBinding. Only
        // the first lookup after that removal takes this path.
        getExistingBinding.insertBefore("if (oldJitBindings.remove($1)){" +
        		"  return getBinding($1);" +
        		"}");
      } catch (NotFoundException ex) {
        hasGetExistingBinding = false;
      }
      // o must be a Class, because it is cast for TypeLiteral.get. Under state.lock(), the code
      // first collects each jit binding whose key's raw type is o and whose scope instance is not
      // Scopes.SINGLETON. It then calls jrRefresh on each collected binding and removes it.
      // Collecting first keeps jitBindings unchanged while its values are iterated.
      ctClass.addMethod(CtNewMethod.make("public void jrremove(Object o) {" +
          "  Logger logger = LoggerFactory.getLogger(\"Guice\");" +
          "  boolean b = membersInjectorStore == null;" +
          "  logger.trace(\"membersInjectorStore is null: {}\", Boolean.valueOf(b));" +
          "  b = constructors == null;" +
          "  logger.trace(\"constructors is null: {}\", Boolean.valueOf(b));" +
          "  b = state == null;" +
          "  logger.trace(\"state is null: {}\", Boolean.valueOf(b));" +
          "  b = jitBindings == null;" +
          "  logger.trace(\"jitBindings is null: {}\", Boolean.valueOf(b));" +
          "  (("+JrRemove.class.getName()+")membersInjectorStore).jrremove(TypeLiteral.get((Class)o));" +
          "  (("+JrRemove.class.getName()+")constructors).jrremove(o);" +
          "  synchronized (this.state.lock()) {" +
          "    Collection toRemove = new ArrayList();" +
          "    for (Iterator i = jitBindings.values().iterator(); i.hasNext(); ) {" +
          "      com.google.inject.internal.BindingImpl bi = (com.google.inject.internal.BindingImpl) i.next();" +
          "      b = bi == null;" +
          "      logger.trace(\"bindingImpl is null: {}\", Boolean.valueOf(b));" +
          "      logger.trace(\"bi.getScoping() is : {}\", bi.getScoping()); " +
          "      if (bi.getKey().getTypeLiteral().getRawType() == o && bi.getScoping().getScopeInstance() != Scopes.SINGLETON) {" +
          "        toRemove.add(bi);" +
          "      }" +
          "    }" +
          "    for (Iterator i = toRemove.iterator(); i.hasNext(); ) {" +
          "      com.google.inject.internal.BindingImpl bi = (com.google.inject.internal.BindingImpl) i.next();" +
          "      ((JrBindingImpl)bi).jrRefresh();" +
          "      " + (hasGetExistingBinding ? "oldJitBindings.add(bi.getKey());" : "") +
          "      jitBindings.remove(bi.getKey());" +
          "    }" +
          "  }" +
          "}", ctClass));

    }

    // getInstance(Class) was already wrapped, so this check lands in the wrapper. It runs before
    // the current injector is set.
    ctClass.getDeclaredMethod("getInstance", classPool.get(new String[] { Class.class.getName() })).insertBefore("{" +
        "  ReloaderFactory.getInstance().checkAndReload($1);" +
        "}");

    try {
      CtMethod getImplicitBinding = ctClass.getDeclaredMethod("getImplicitBinding");
      // Editing happens before the wrapping below, so the copied body already contains the
      // replaced expressions.
      getImplicitBinding.instrument(new ExprEditor() {

        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().equals("com.google.inject.InjectorImpl$ImplicitBinding")) {
            // The replacement passes only the first constructor argument and this injector.
            e.replace("$_ = new JrImplicitBinding($1, this);");
          }
        }

        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("setConstructorInjector")) {
            // Calls now go through the JrImplicitBinding type, which matches the object created by
            // the edited construction.
            m.replace("((JrImplicitBinding) $0).setConstructorInjector($1);");
          }
        }
      });
      setCurrentInjector(ctClass, getImplicitBinding);

    } catch (NotFoundException e) {
      // getImplicitBinding is not present in this guice version
    }
    
  }

  /**
   * Copies m's current body to a new method named __ plus m's name. m then calls that copy with
   * the same arguments ($$), after making this injector the current one. The previous injector is
   * restored in finally, so nested and failing calls restore correctly. Wrapping the same method
   * twice would add a duplicate copy. The two getInstance overloads become two overloaded copies.
   */
  private void setCurrentInjector(CtClass ctClass, CtMethod m) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.copy(m, "__" + m.getName(), ctClass, null));
    m.setBody("{" +
        "  Injector prev = " + GuiceComponentReloader.class.getName() + ".setCurrentInjector($0);" +
        "  try {" +
        "    return __" + m.getName() + "($$);" +
        "  }" +
        "  finally {" +
        "    " + GuiceComponentReloader.class.getName() + ".setCurrentInjector(prev);" +
        "  }" +
        "}");

  }

  /**
   * The cached output is keyed on which ContextualCallable names exist, because the callInContext
   * wrapping depends on that.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
    return CachingPolicy.keyOnClasses(classPool, new String[] {
        "com.google.inject.internal.ContextualCallable",
        "com.google.inject.ContextualCallable"
    });
  }
}
