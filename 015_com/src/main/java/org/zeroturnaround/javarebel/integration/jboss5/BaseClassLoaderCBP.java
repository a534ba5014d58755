/*
 * Rewrites a JBoss class loader class so that IntegrationFactory can serve classes and resources
 * through it. Every constructor registers the loader and a bytecode processor, and
 * shutdownClassLoader, where present, unregisters it. The local class and resource lookups consult
 * IntegrationFactory first and fall back to the original logic. Added methods provide the bytecode
 * transform and resource access through the loader's policy field. A doPrivileged monitor stops
 * the added process() from transforming a class that is active for this loader. Logging hooks, and
 * the caching key, depend on the rebel.monitor_class property.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.base.jboss5.JBoss5ResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

/**
 * Adding {@link ClassResourceSource} and {@link ClassBytecodeProcessor} support.
 * 
 */
public class BaseClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let every injected snippet below refer to IntegrationFactory, ResourceUtil,
    // LinkedHashSet, URL and similar names without package prefixes.
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.jboss5");
    pool.importPackage("org.jboss.classloader.plugins");

    // The methods added at the end of process supply the implementations these interfaces are
    // called through; JBoss5ResourceUtil, for instance, calls getJBoss5LocalResource(s) through
    // JBoss5ResourceSource.
    ctClass.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));
    ctClass.addInterface(pool.get(JBoss5ResourceSource.class.getName()));

    CtConstructor[] ctConstructors = ctClass.getConstructors();

    // Each constructor gets the hook, so whichever one runs registers the loader. insertAfter
    // places it after the original body, so the loader is fully constructed when it is handed to
    // IntegrationFactory.
    for (int i = 0; i < ctConstructors.length; i++) {
      ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);" +
                                    "IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);");
    }

    // insertBefore unregisters before the original shutdown logic runs. A class without
    // shutdownClassLoader simply gets no unregister hook, because the NotFoundException is
    // swallowed.
    try {
      ctClass.getDeclaredMethod("shutdownClassLoader").insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");
    } catch (NotFoundException nfe) {
    }

    // loadedClasses is either a Set or a Map depending on the JBoss version
    String addResultToLoadedClasses;
    // This compares the JVM field descriptor, and any type other than Set is treated as a Map
    // keyed and valued by the class name. The chosen snippet is spliced into the loadClassLocally
    // prefix below. That prefix returns an already loaded class first, then asks
    // findReloadableClass and records any hit, so later isLoadedClass checks see it. The resource
    // prefixes work the same way: when a resource is replaced, they return the replacement, and
    // for the Set variant they copy the Enumeration into the caller's Set and return early.
    if ("Ljava/util/Set;".equals(ctClass.getField("loadedClasses").getSignature())) {
      addResultToLoadedClasses = "loadedClasses.add($1);";
    } else {
      addResultToLoadedClasses = "loadedClasses.put($1, $1);";
    }

    // let JavaRebel return the reloadable class
    ctClass.getDeclaredMethod("loadClassLocally", new CtClass[] {
      pool.get(String.class.getName()), CtClass.booleanType }).
      insertBefore("{  " +
                   "Class result2 = isLoadedClass(name, trace);" +
                   "if (result2 != null) { return result2; }" +
                   "result2 = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                   "if (result2 != null) {" +
                   addResultToLoadedClasses +
                   "return result2;" +
                   "}" +
                   "}");

    // let JavaRebel return the reloadable resource
    ctClass.getDeclaredMethod("getResourceLocally", new CtClass[] {
      pool.get(String.class.getName()),
      CtClass.booleanType
    }).insertBefore("{ " +
                    "org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance(); " +
                    "if (integration.isResourceReplaced($0, $1)) { return integration.findResource($0, $1); } " +
                    "}");

    // let JavaRebel return the reloadable resources
    ctClass.getDeclaredMethod("getResourcesLocally", pool.get(new String[] {
      String.class.getName(),
      Set.class.getName(),
      boolean.class.getName()
    })).insertBefore("{ " +
                     "org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance(); " +
                     "if (integration.isResourceReplaced($0, $1)) { " +
                     "List result = new ArrayList(); " +
                     "Enumeration resources = integration.findResources($0, $1); " +
                     "while (resources.hasMoreElements()) { " +
                     "result.add(resources.nextElement()); " +
                     "} " +
                     "$2.addAll(result); " +
                     "return; " +
                     "} " +
                     "}");

    // let's change the behaviour of loadResources() to achieve linked set
    ctClass.getDeclaredMethod("loadResources", pool.get(new String[] {
      String.class.getName() })).instrument(new ExprEditor() {

        // Javassist calls this for each object creation in loadResources; creations of other
        // classes are left untouched.
        public void edit(NewExpr e) throws CannotCompileException {
          // Only these two set types are swapped. Resources then iterate in the order they were
          // added instead of hash or sorted order: URLs found as a, b, c come back as a, b, c.
          if ("java.util.HashSet".equals(e.getClassName())
              || "java.util.TreeSet".equals(e.getClassName())) {
            e.replace("$_ = new java.util.LinkedHashSet();"); // keeps the insertion order
          }
        }
      });

    // Mark the class being loaded as active in the monitor around doPrivileged calls
    CtMethod lcl = ctClass.getDeclaredMethod("loadClassLocally",
                                             new CtClass[] {
                                               pool.get(String.class.getName()), CtClass.booleanType });
    // The extra local exists so the doPrivileged replacements, which cannot name the parameter
    // directly, can pass the class name to the monitor. It is assigned at method entry, so it is
    // set before any doPrivileged call in the body.
    lcl.addLocalVariable("__className", pool.get(String.class.getName()));
    lcl.insertBefore("{__className = $1;}");
    // Each doPrivileged call in loadClassLocally is preceded by enter(this, name) and then
    // proceeds with its original arguments, its result passed through unchanged.
    lcl.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("doPrivileged".equals(m.getMethodName())) {
          m.replace("{" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, __className);" + " $_ = $proceed($$);}");
        }
      }
    });
    // The true flag makes this run as a finally block, so exit is called whether loadClassLocally
    // returns or throws.
    lcl.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);

    // process returns the input bytes untouched when the monitor reports the (loader, name) pair
    // active. Otherwise it converts the internal name to dotted form, for example "com/x/Foo" to
    // "com.x.Foo", and lets policy.transform rewrite it; a null result from transform means the
    // original bytes are kept.
    CtMethod processMethod = CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
                                              " if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) { return bytecode; }" +
                                              " classname = classname.replace('/', '.');" +
                                              " byte[] newBytes = policy.transform(classname, bytecode, null);" +
                                              " if (newBytes != null) bytecode = newBytes;" +
                                              " return bytecode;" +
                                              "}", ctClass);
    ctClass.addMethod(processMethod);

    // some monitoring features for developers
    String monitorClass = ConfigurationFactory.getInstance().getProperty("rebel.monitor_class");
    // The property value is spliced verbatim into the generated source as a string literal and
    // matched with indexOf, so "Foo" also matches "com.x.FooBar".
    if (monitorClass != null) {
      // The logged RuntimeException is never thrown; passing it to error records the current stack
      // trace alongside the loader identity and thread name.
      ctClass
        .getDeclaredMethod("loadClassLocally", new CtClass[] {
          pool.get(String.class.getName()),
          CtClass.booleanType
        })
        .insertBefore("{" +
                      "if ($1.indexOf(\"" + monitorClass + "\") != -1) { LoggerFactory.getInstance().log(\"loadClassLocally loading \" + $1 + \" in \" + MiscUtil.identityToString($0) + \" thread: \"+Thread.currentThread().getName() + \" at:\"); LoggerFactory.getInstance().error(new RuntimeException()); }" +
                      "}");
      // This after-hook logs only when a class was actually found, that is, when $_ is non-null.
      ctClass
        .getDeclaredMethod("loadClassLocally", new CtClass[] {
          pool.get(String.class.getName()),
          CtClass.booleanType
        })
        .insertAfter("{" +
                     "if ($_ != null && $1.indexOf(\"" + monitorClass + "\") != -1) { LoggerFactory.getInstance().log(\"loadClassLocally found \" + $1 + \" in \" + MiscUtil.identityToString($0) + \" result \" + MiscUtil.identityToString($_)); }" +
                     "}");
      // Looked up by name alone, so whichever loadClass overload getDeclaredMethod(name) returns
      // is the one instrumented.
      ctClass.getDeclaredMethod("loadClass").insertAfter("{" +
                                                         "if ($_ != null && $1.indexOf(\"" + monitorClass + "\") != -1) { LoggerFactory.getInstance().log(\"loadClass found \" + $1 + \" in \" + MiscUtil.identityToString($0) + \" result \" + MiscUtil.identityToString($_) + \" thread: \"+Thread.currentThread().getName()); }" +
                                                         "}");
    }

    // This returns null when the policy has no URL; otherwise ResourceUtil.asResource wraps the
    // URL.
    CtMethod getResourceMethod = CtNewMethod.make("public Resource getJBoss5LocalResource(String resourcePath) {" +
                                                  " URL url = policy.getResource(resourcePath);" +
                                                  " if (url == null) return null;" +
                                                  " return ResourceUtil.asResource(url);" +
                                                  "}", ctClass);
    ctClass.addMethod(getResourceMethod);

    // A LinkedHashSet keeps the policy's order and drops duplicate URLs. An empty result yields
    // null rather than an empty array, so callers must check for null; two URLs give a two-element
    // array in the same order.
    CtMethod getResourcesMethod = CtNewMethod.make("public Resource[] getJBoss5LocalResources(String resourcePath) {" +
                                                   "HashSet urlSet = new LinkedHashSet();" +
                                                   "policy.getResources(resourcePath, urlSet);" +
                                                   "if (urlSet.size() == 0) return null;" +
                                                   "URL[] urls = (URL[]) urlSet.toArray(new URL[urlSet.size()]);" +
                                                   "Resource[] result = new Resource[urls.length];" +
                                                   "for (int i = 0; i < urls.length; i++) {" +
                                                   "result[i] = ResourceUtil.asResource(urls[i]);" +
                                                   "}" +
                                                   "return result;" +
                                                   "}", ctClass);
    ctClass.addMethod(getResourcesMethod);

    // This goes through JBoss5ResourceUtil so getJBoss5LocalResource runs privileged under the
    // policy's AccessControlContext, with $0 cast to the interface added above.
    CtMethod getLocalResourceMethod = CtNewMethod.make("public Resource getLocalResource(String resourcePath) {"
                                                       +
                                                       " return JBoss5ResourceUtil.getLocalResource((org.zeroturnaround.javarebel.integration.base.jboss5.JBoss5ResourceSource) $0, resourcePath, $0.policy.getAccessControlContext());"
                                                       +
                                                       "}", ctClass);
    ctClass.addMethod(getLocalResourceMethod);

    // Converts the class name to a resource path and reuses getLocalResource, so class lookups get
    // the same privileged handling.
    CtMethod getClassResourceMethod = CtNewMethod.make("public Resource getClassResource(String className) { " +
                                                       "String resourcePath = ClassLoaderUtils.classNameToPath(className); " +
                                                       "return getLocalResource(resourcePath); }", ctClass);
    ctClass.addMethod(getClassResourceMethod);

    // This is the plural counterpart of getLocalResource, keeping the null-on-empty result of
    // getJBoss5LocalResources.
    CtMethod getLocalResourcesMethod = CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) { "
                                                        +
                                                        " return JBoss5ResourceUtil.getLocalResources((org.zeroturnaround.javarebel.integration.base.jboss5.JBoss5ResourceSource) $0, resourcePath, $0.policy.getAccessControlContext());"
                                                        + "}", ctClass);
    ctClass.addMethod(getLocalResourcesMethod);
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    // The cache key is a single flag, whether rebel.monitor_class is set, because that property
    // decides whether the logging hooks are injected.
    return CachingPolicy.keyOnFlags((ConfigurationFactory.getInstance().getProperty("rebel.monitor_class") != null));
  }
}
