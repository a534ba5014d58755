/*
 * Makes each Groovy meta-class instance rebuild its cached method and property indexes when its
 * class is reloaded. process warns and returns if newGroovyMethodsSet is absent. Otherwise it
 * turns the class into a ClassEventListener that registers itself from its constructors, and adds
 * onClassEvent, whose source is assembled from fragments chosen by probing field types, a nested
 * class and the MetaMethodIndex constructors. checkInitalised, where present, first asks the
 * reloader to check theClass.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MetaClassImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    //fail fast for unsupported versions
    if (! JavassistUtil.hasDeclaredField(ctClass, "newGroovyMethodsSet")) {
      Logger logger = LoggerFactory.getLogger("Groovy");
      logger.warn("unsupported groovy version");
      return;
    }
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super rather than this(...) get the registration, so a
      // constructor that delegates to another one does not register the same instance twice.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener(theClass, WeakUtil.weakCEL($0));");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public int priority() { " +
      " return ClassEventListener.PRIORITY_DEFAULT;" +
      "}", ctClass));
    
    cp.importPackage("java.util");
    cp.importPackage("org.codehaus.groovy.runtime.metaclass");
    cp.importPackage("org.codehaus.groovy.util");
    cp.importPackage("org.codehaus.groovy.reflection");
    cp.importPackage("groovy.lang");

    String classPropertyIndexInit;
    String staticPropertyIndexInit;
    String newMetaMethodsSetInit;
    // A Map-typed classPropertyIndex gets plain LinkedHashMap and LinkedHashSet replacements;
    // otherwise the Groovy MethodIndex, SingleKeyHashMap and HashSet are used. A missing
    // classPropertyIndex makes getDeclaredField throw NotFoundException out of process.
    if (ctClass.getDeclaredField("classPropertyIndex").getType().getName().equals("java.util.Map")) {
      classPropertyIndexInit = "new java.util.LinkedHashMap()";
      staticPropertyIndexInit = "new LinkedHashMap()";
      newMetaMethodsSetInit = "new LinkedHashSet()";
    } else {
      // MetaClassImpl$MethodIndex is created without arguments when it is a static nested class,
      // and with this as the enclosing instance when it is an inner class.
      boolean hasStaticClass = Modifier.isStatic(cp.get(ctClass.getName() + "$MethodIndex").getModifiers());
      classPropertyIndexInit = hasStaticClass ? "new MetaClassImpl$MethodIndex()" : "new MetaClassImpl$MethodIndex(this)";
      staticPropertyIndexInit = "new SingleKeyHashMap()";
      newMetaMethodsSetInit = "new HashSet()";
    }
      // These are the fields that onClassEvent reassigns, and they go through removeFinalModifer
      // before that method is compiled against them.
      JavassistUtil.removeFinalModifer(ctClass, "theCachedClass");
    JavassistUtil.removeFinalModifer(ctClass, "classPropertyIndex");
    JavassistUtil.removeFinalModifer(ctClass, "classPropertyIndexForSuper");
    JavassistUtil.removeFinalModifer(ctClass, "staticPropertyIndex");
    JavassistUtil.removeFinalModifer(ctClass, "allMethods");
    JavassistUtil.removeFinalModifer(ctClass, "arrayLengthProperty");
    JavassistUtil.removeFinalModifer(ctClass, "newGroovyMethodsSet");
    JavassistUtil.removeFinalModifer(ctClass, "metaMethodIndex");

    // Without an arrayLengthProperty field, the length property is put into the class property
    // index for theCachedClass instead.
    String arrayLengthInit = JavassistUtil.hasDeclaredField(ctClass, "arrayLengthProperty") ? "  this.arrayLengthProperty = new MetaArrayLengthProperty(); " :
      "  subMap(classPropertyIndex, theCachedClass).put(\"length\", new MetaArrayLengthProperty());";
    
    // Passes this.theCachedClass when MetaMethodIndex has a CachedClass constructor, and otherwise
    // calls its no-argument constructor.
    String newMetaMethodsInit = hasMetaMethodIndexCachedClass(cp) ? "this.theCachedClass" : "";

    // theCachedClass is refreshed first because the constructors array, the subMap call, the
    // MetaMethodIndex argument and myNewMetaMethods all read it. initialized is cleared only after
    // every index has been replaced, just before initialize() runs again.
    CtMethod onReinitOnEvent = CtNewMethod.make(         
      "public void onClassEvent(int eventType, Class clazz) { "+ 
      " LoggerFactory.getLogger(\"Groovy\").info(\"MetaClassImpl reinitialized for {}\", clazz); " +
      " this.theCachedClass = ReflectionCache.getCachedClass(theClass); " + 
      " constructors = new FastArray(this.theCachedClass.getConstructors()); " +
      "  this.classPropertyIndex = " + classPropertyIndexInit + "; " +
      "  this.classPropertyIndexForSuper = " + classPropertyIndexInit + "; " +
      "  this.staticPropertyIndex = " + staticPropertyIndexInit + "; " + 
      "  this.allMethods = new ArrayList(); " +
      arrayLengthInit +
      "  this.newGroovyMethodsSet = " + newMetaMethodsSetInit + "; " +        
      "  this.metaMethodIndex = new MetaMethodIndex(" + newMetaMethodsInit + "); " + 
      getNewMetaMethods(ctClass) +
      "  this.initialized = false; " + 
      "  initialize();" +
      "}", ctClass); 
    ctClass.addMethod(onReinitOnEvent);
    
    try {
      CtMethod checkInitalised = ctClass.getDeclaredMethod("checkInitalised");
      checkInitalised.insertBefore(
        "{  ReloaderFactory.getInstance().checkAndReload(theClass);" +
        "}");
    } catch (NotFoundException e) {
      // method is not present in every groovy version
    }    
  }

  /**
   * Yields an assignment that refreshes myNewMetaMethods from theCachedClass when that field
   * exists, and an empty fragment otherwise; any exception from the lookup is treated as a missing
   * field.
   */
  private String getNewMetaMethods(CtClass ctClass) {
    String newMetaMethods = "";
    try {
      ctClass.getDeclaredField("myNewMetaMethods");
      JavassistUtil.removeFinalModifer(ctClass, "myNewMetaMethods");
      newMetaMethods = "this.myNewMetaMethods = theCachedClass.getNewMetaMethods();";
    } catch (Exception ex) {
      //field not found -- ignore
    }
    return newMetaMethods;
  }


  private boolean hasMetaMethodIndexCachedClass(ClassPool cp) {
    return JavassistUtil.hasDeclaredConstructor(cp, "org.codehaus.groovy.runtime.metaclass.MetaMethodIndex", "org.codehaus.groovy.reflection.CachedClass");
  }

  /**
   * The constructor probe changes the generated onClassEvent source, so its result is part of the
   * cache key.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(hasMetaMethodIndexCachedClass(cp));
  }
}
