/*
 * Rewrites the bytecode of a web application class loader with Javassist so that classes and
 * resources are first sought through the integration from IntegrationFactory before the loader's
 * own lookups and caches. process imports the packages named by the injected source, skips any
 * class that does not declare findLoadedClass0, then runs three stages in order: processFinders
 * edits findClass, findResource, findResources, getResourceAsStream and getResource;
 * disableResourceCache alters findResourceInternal; processBytecodeProcessors hooks a
 * byteCodePreprocessors or transformers field into a generated process method. Helpers added
 * early, such as jrNameToPath, JR_NO_RESULT and toInputStream, are referenced by source compiled
 * later, so the order of additions matters. Classes looked up by name are cached in static fields.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WebappClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The injected source uses unqualified names such as URL, InputStream, Integration,
    // IntegrationFactory, StopWatch and Resource, and these imports let Javassist's compiler
    // resolve them, so they must come before any make or insertBefore below.
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");

    try {
      // getDeclaredMethod ignores inherited methods, so only a class that itself declares
      // findLoadedClass0 is instrumented.
      ctClass.getDeclaredMethod("findLoadedClass0");
    } catch (NotFoundException e) {
      // class loaders without findLoadedClass0 are left untouched
      LoggerFactory.getInstance().info("{} skipped by {}", ctClass.getName(), getClass());
      return;
    }

    processFinders(pool, ctClass); // findClass, findResource, findResources, getResourceAsStream, getResource
    disableResourceCache(pool, ctClass); // findResourceInternal
    processBytecodeProcessors(pool, ctClass);
  }

  private void processFinders(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // jrNameToPath delegates to the loader's own nameToPath when it declares one and otherwise
    // returns the name unchanged; it is added first because later injected code in findResource,
    // findLoadedResource and findFromJar calls it.
    ctClass.addMethod(CtMethod.make("private String jrNameToPath(String name) {" + (JavassistUtil.hasDeclaredMethod(ctClass, "nameToPath") ? "return nameToPath(name);" : "return name;") + "}", ctClass));
    
    String resourceEntryClassName = resourceEntryClassName(pool);

    // When loadClass calls intern, the injected synchronized block locks on the interned class
    // name; otherwise it locks on the loader instance itself.
    String classLoadingLockObject = loadClassContainsIntern(ctClass) ? "$1.intern()" : "$0";

    // make Java6/7 compatible

    // java6
    String lock = "{  Class result = findLoadedClass($1);  if (result != null)    return result;  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);  if (result != null)    return result;}";
    String java7Conditional = "if (this.getClassLoadingLock($1) == this)";
    // Inside the lock the block first returns an already loaded class, then a reloadable one from
    // the integration; only when both are null does the original findClass body run.
    lock = "{  synchronized(" + classLoadingLockObject + ") " + lock + "}";
    // java7
    if (EnvironmentUtil.hasJava7()) {
      // On Java 7 the synchronized form runs only when getClassLoadingLock returns the loader
      // itself; otherwise the else branch repeats the same two lookups without taking that lock,
      // leaving locking to the caller's per-name lock.
      lock = java7Conditional + lock;
      lock += "else {" + "  Class result = findLoadedClass($1);" + "  if (result != null)" + "    return result;" + "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" + "  if (result != null)" + "    return result;}"
              + ";";
    }

    CtMethod findClass = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // Being inserted at the start, the lookup returns before the loader's own search whenever it
    // finds a class.
    findClass.insertBefore("{" + lock + "}");

    CtMethod findResourceMethod = null;
    try {
      // The two-argument findResource(String, boolean) is preferred, the one-argument form is
      // tried only when it is absent, and if neither is declared findResource stays unchanged.
      findResourceMethod = ctClass.getDeclaredMethod("findResource", pool.get(new String[] { stringClass().getName(), boolean.class.getName() }));
    } catch (NotFoundException e) {
    }
    if (findResourceMethod == null) {
      try {
        findResourceMethod = ctClass.getDeclaredMethod("findResource", pool.get(new String[] { stringClass().getName() }));
      } catch (NotFoundException e) {
      }
    }

    if (findResourceMethod != null) {
      String fillEntrySource = "";
      // With findLoadedResource present, a URL from the integration is also stored as a new
      // resource entry under jrNameToPath(name) unless one already exists, so later lookups
      // through resourceEntries see it.
      if (JavassistUtil.hasDeclaredMethod(ctClass, "findLoadedResource")) {
        fillEntrySource = "if (result != null && resourceEntries.get(jrNameToPath($1)) == null) {  " + resourceEntryClassName + " entry = new " + resourceEntryClassName + "();" + "  entry.source = result;"
                + "  resourceEntries.put(jrNameToPath($1), entry);}";
      }

      // Only names for which isResourceReplaced is true are answered by the integration, and its
      // URL, even a null one, ends the method.
      String innerBlock = "{"
              + "  Integration integration = IntegrationFactory.getInstance();" + "  if (integration.isResourceReplaced($0, $1)) {" + "    URL result = integration.findResource($0, $1);" + fillEntrySource + "    return result;" + "  }"
              + "}";
      findResourceMethod.insertBefore(innerBlock);
    }

    try {
      // Like findResource, findResources returns the integration's result for replaced names and
      // stays unchanged when the method is not declared.
      ctClass.getDeclaredMethod("findResources", pool.get(new String[] { stringClass().getName() }))
          .insertBefore("{  Integration integration = IntegrationFactory.getInstance();  if (integration.isResourceReplaced($0, $1))    return integration.findResources($0, $1);}");
    } catch (NotFoundException e) {
    }

    // JR_NO_RESULT is a sentinel distinct from null: null means the resource was not found,
    // JR_NO_RESULT means the original code should continue.
    ctClass.addField(CtField.make("private static final Object JR_NO_RESULT = new Object();", ctClass));

    // toInputStream reads the whole resource through getBytes and wraps the bytes, timing the read
    // under the "tomcat#getBytes" stopwatch; a null resource or null bytes give null.
    ctClass.addMethod(CtMethod.make( //
            "private InputStream toInputStream(Resource r) {" //
                    + "  if (r == null)" //
                    + "    return null;" //
                    + "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"tomcat#getBytes\");" //
                    + "  try {" //
                    + "    byte[] b = r.getBytes();" //
                    + "    return b != null ? new ByteArrayInputStream(b) : null;" //
                    + "  }" //
                    + "  finally {" //
                    + "    sw.stop();" //
                    + "  }" //
                    + "}", //
            ctClass));

    // jrFindRebelResource has three outcomes: a stream for a resource mapped by the integration or
    // for a local FileResource, null when findResource finds nothing, and JR_NO_RESULT for any
    // other local resource, which callers hand back to the original lookup.
    ctClass.addMethod(CtNewMethod.make("private Object jrFindRebelResource(String name) {"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  Resource rebelMapped = ResourceUtil.asResource(integration.findRebelResource(this, name));"
            + "  if (rebelMapped != null) {"
            + "    return toInputStream(rebelMapped);"
            + "  }"
            + "  Resource local = ResourceUtil.asResource(findResource(name));"
            + "  if (local instanceof FileResource) {"
            + "    return toInputStream(local);"
            + "  }"
            + "  if (local == null) {"
            + "    return null;"
            + "  }"
            + "  return JR_NO_RESULT;"
            + "}", //
            ctClass));

    CtMethod getResourceAsStreamMethod = ctClass.getDeclaredMethod("getResourceAsStream");
    // Inside a replaced call $1 denotes that call's first argument rather than the method's, which
    // is why the method argument needs its own local.
    JavassistUtil.addLocalForParameter(getResourceAsStreamMethod, 1, "resourceName"); // copy of $1 for use in the replaced calls
    getResourceAsStreamMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String name = m.getMethodName();
        // For findLoadedResource a stream becomes the call's value, null makes the call yield
        // null, and JR_NO_RESULT lets the original call run.
        if ("findLoadedResource".equals(name)) {
          m.replace("{"
                  + "  Object stream = jrFindRebelResource(resourceName);"
                  + "  if (stream instanceof java.io.InputStream)"
                  + "    $_ = (java.io.InputStream) stream;"
                  + "  else if (stream == null)"
                  + "    $_ = null;"
                  + "  else"
                  + "    $_ = $proceed($$);"
                  + "}");
        }
        // For getClassLoaderResource a stream returns from getResourceAsStream at once, because
        // the call itself yields a resource rather than a stream; null substitutes an
        // EmptyResource built from the call's target and first argument so the original code sees
        // a missing resource.
        if ("getClassLoaderResource".equals(name)) {
          m.replace("{"
                  + "  Object stream = jrFindRebelResource(resourceName);"
                  + "  if (stream instanceof java.io.InputStream)"
                  + "    return (java.io.InputStream) stream;"
                  + "  else if (stream == null)"
                  + "    $_ = new org.apache.catalina.webresources.EmptyResource($0, $1);"
                  + "  else"
                  + "    $_ = $proceed($$);"
                  + "}");
        }
      }
    });

    // This runs after JR_NO_RESULT and jrNameToPath exist, because the code it injects refers to
    // both.
    avoidUrlOpenStream(pool, ctClass);

    CtMethod getResourceMethod = ctClass.getDeclaredMethod("getResource");
    // __name keeps getResource's argument so the replaced field read below can look it up in
    // resourceEntries.
    getResourceMethod.addLocalVariable("__name", pool.get(stringClass().getName()));
    getResourceMethod.insertBefore("{  __name = $1;}");

    CtMethod getResource = ctClass.getDeclaredMethod("getResource");
    getResource.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess fa) throws CannotCompileException {
        // Each read of antiJARLocking is true only when the field is true and resourceEntries
        // already holds an entry for the requested name, so names not yet cached skip that branch.
        if (fa.isReader() && "antiJARLocking".equals(fa.getFieldName())) {
          fa.replace("{"
                  + "  $_ = $proceed()"
                  + " && this.resourceEntries.get(__name) != null;"
                  + "}");
        }
      }
    });
  }

  private String resourceEntryClassName(ClassPool pool) {
    // Uses whichever of the two known entry classes the pool can find; if neither is found the
    // simple name ResourceEntry is put into the generated source unqualified.
    CtClass resourceEntry = JavassistUtil.getFirstExistingClass(pool, "org.apache.catalina.loader.ResourceEntry", "org.glassfish.web.loader.ResourceEntry");
    return (resourceEntry != null) ? resourceEntry.getName() : "ResourceEntry";
  }

  private void avoidUrlOpenStream(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Loaders that do not declare findLoadedResource are left as they are.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "findLoadedResource"))
      return;

    CtMethod findLoadedResource = ctClass.getDeclaredMethod("findLoadedResource");

    // res copies findLoadedResource's first argument for use inside the replaced openStream calls.
    JavassistUtil.addLocalForParameter(findLoadedResource, 1, "res");

    // When WebResource exists, each openStream call first tries the class loader resource for
    // jrNameToPath(res): an existing one returns its bytes as a ByteArrayInputStream, any
    // exception returns null from findLoadedResource, and otherwise the original openStream runs.
    if (pool.getOrNull("org.apache.catalina.WebResource") != null) {
      findLoadedResource.instrument(new ExprEditor() {
        public void edit(MethodCall myMethodCall) throws CannotCompileException {
          if ("openStream".equals(myMethodCall.getMethodName())) {
            myMethodCall.replace(
                    "StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"tomcat#getBytesWR\");"
                            + "try {"
                            + "  org.apache.catalina.WebResource resource = resources.getClassLoaderResource(jrNameToPath(res));"
                            + "  if (resource != null && resource.exists()) {"
                            + "    InputStream is = resource.getInputStream();"
                            + "    return is != null ? new ByteArrayInputStream(IoUtil.getBytesAndClose(is)) : null;"
                            + "  }"
                            + "} catch (Exception e) {"
                            + "  return null;"
                            + "} finally {"
                            + "  sw.stop();"
                            + "}"
                            + "$_ = $proceed($$);");
          }
        }
      });
    } else {
      // findFromJar scans jarFiles in order, opening them first through openJARs when declared,
      // skips null slots, and returns the bytes of the first jar holding the entry, JR_NO_RESULT
      // when none does, and null on any exception.
      ctClass.addMethod(CtMethod.make(
              "private Object findFromJar(String res) {" //
                      + "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"tomcat#getBytesNR\");" //
                      + "  try {" //
                      + (JavassistUtil.hasDeclaredMethod(ctClass, "openJARs") ? "openJARs();" : "") //
                      + "    for (int i = 0; i < jarFiles.length; i++) {" //
                      + "      if (jarFiles[i] == null)" //
                      + "        continue;" //
                      + "      java.util.jar.JarEntry jarEntry = jarFiles[i].getJarEntry(jrNameToPath(res));" //
                      + "      if (jarEntry != null) {" //
                      + "        InputStream is = jarFiles[i].getInputStream(jarEntry);" //
                      + "        return is != null ? new ByteArrayInputStream(IoUtil.getBytesAndClose(is)) : null;" //
                      + "      }" //
                      + "    }" //
                      + "    return JR_NO_RESULT;" //
                      + "  } catch (Exception e) {" //
                      + "    return null;" //
                      + "  } finally {" //
                      + "    sw.stop();" //
                      + "  }" //
                      + "}", ctClass));
      // This runs first, so the source.openStream call it injects is already in the body when the
      // next pass rewrites openStream calls and is routed through findFromJar as well.
      ensureCallsOpenStream(findLoadedResource);
      findLoadedResource.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("openStream".equals(m.getMethodName())) {
            // A stream or null from findFromJar returns from findLoadedResource; only JR_NO_RESULT
            // lets the original openStream run.
            m.replace("Object fromJar = findFromJar(res);"
                    + "if (fromJar != JR_NO_RESULT) {"
                    + "  return (java.io.InputStream) fromJar;"
                    + "}"
                    + "$_ = $proceed($$);");
          }
        }
      });
    }
  }

  // When an entry's binaryContent is null, the entry's source URL is opened instead;
  // null is returned if that fails.
  private void ensureCallsOpenStream(CtMethod findLoadedResourceMethod) throws CannotCompileException {
    findLoadedResourceMethod.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess fa) throws CannotCompileException {
        // A non-null binaryContent is used as before; the return inside the replacement exits
        // findLoadedResource itself, not just the field read.
        if (fa.isReader() && "binaryContent".equals(fa.getFieldName())) {
          fa.replace("$_ = $proceed($$);"
                  + "if ($_ == null) {"
                  + "  try {"
                  + "    return $0.source.openStream();"
                  + "  } catch (Exception e) {"
                  + "    return null;"
                  + "  }"
                  + "}");
        }
      }
    });
  }

  private boolean loadClassContainsIntern(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod loadClassMethod = ctClass.getMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");
    // The editor replaces nothing, so loadClass is only inspected; the one-element array lets the
    // anonymous editor set the flag when any call named intern appears.
    final boolean[] result = new boolean[1];
    loadClassMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String name = m.getMethodName();
        if ("intern".equals(name)) {
          result[0] = true;
        }
      }
    });
    return result[0];
  }

  /**
   * Invalidates cached class bytes in findResourceInternal, records class resources and,
   * where a notFoundResources cache exists, stops it from being used.
   */
  private void disableResourceCache(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod findResourceInternalMethod = null;
    try {
      // The three-argument findResourceInternal is preferred and the two-argument one is tried
      // only when it is absent.
      findResourceInternalMethod = ctClass.getDeclaredMethod("findResourceInternal", pool.get(new String[] { stringClass().getName(), stringClass().getName(), boolean.class.getName() }));
    } catch (NotFoundException e) {
    }
    if (findResourceInternalMethod == null) {
      try {
        findResourceInternalMethod = ctClass.getDeclaredMethod("findResourceInternal", pool.get(new String[] { stringClass().getName(), stringClass().getName() }));
      } catch (NotFoundException e) {
      }
    }
    if (findResourceInternalMethod != null) {
      invalidateClassBytes(pool, findResourceInternalMethod);
      // After findResourceInternal returns an entry, its source is recorded when the path ends in
      // .class and the name does not; for name "a.B" and path "a/B.class" the entry is recorded,
      // while a plain resource path is not.
      findResourceInternalMethod.insertAfter("{"
              + "  if ($_ != null && $1 != null && $2 != null && $2.endsWith(\".class\") && !$1.endsWith(\".class\")) {"
              + "    IntegrationFactory.getInstance().recordClassResource($0, $1, $_.source);"
              + "  }" + "}");
    }

    // Only when a notFoundResources cache exists:
    try {
      // Without a notFoundResources field the cache edits below are not applied.
      ctClass.getDeclaredField("notFoundResources");
    } catch (NotFoundException e) {
      return;
    }
    if (findResourceInternalMethod != null) {
      // Inside findResourceInternal every containsKey call evaluates to false, so no cached miss
      // short-circuits a lookup, and a put aimed at notFoundResources is skipped and yields null,
      // so misses are never stored; puts into other maps proceed.
      findResourceInternalMethod.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          String name = m.getMethodName();
          if ("containsKey".equals(name)) {
            m.replace("$_ = false;");
          } else if ("put".equals(name)) {
            m.replace("{"
                    + "  Object result = null;"
                    + "  if ($0 != notFoundResources)"
                    + "    result = $proceed($$);"
                    + "  $_ = result;"
                    + "}");
          }
        }
      });
    } else {
      LoggerFactory.getLogger("Tomcat Catalina WebappClassLoader integration").warn("'findResourceInternalMethod' should not be null");
    }
  }

  private void invalidateClassBytes(ClassPool pool, CtMethod m) throws CannotCompileException {
    // The entry class is resolved once so the cast in the replacement names a type the compiler
    // can find.
    final String entryClassName = resourceEntryClassName(pool);
    m.instrument(new ExprEditor() {
      int get = 0;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String name = m.getMethodName();
        if ("get".equals(name) && get == 0) {
          // drop cached entries that already hold class bytes
          m.replace("$_ = $proceed($$);"
                  + "if ($_ != null && ((" + entryClassName + ") $_).binaryContent != null) {"
                  + "  $0.remove($1);"
                  + "  $_ = null;"
                  + "}");
        }
      }
    });
  }

  private void processBytecodeProcessors(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Each stage does nothing when its field, byteCodePreprocessors or transformers, is not
    // declared.
    processGlassfishBytecodeProcessors(pool, ctClass);
    processTomcat8BytecodeProcessors(pool, ctClass);
  }

  private void processGlassfishBytecodeProcessors(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtField bytecodeProcessorsField = null;
    try {
      bytecodeProcessorsField = ctClass.getDeclaredField("byteCodePreprocessors");
    } catch (NotFoundException e) {
    }
    if (bytecodeProcessorsField != null) {
      // The interface is created in the pool with its preprocess method so the generated process
      // source can compile its cast and call.
      CtClass bytecodePreprocessorClass = pool.makeInterface("com.sun.appserv.BytecodePreprocessor");
      bytecodePreprocessorClass.addMethod(CtNewMethod.make("public abstract byte[] preprocess(String className, byte[] classBytes);", bytecodePreprocessorClass));
      addGlassfishBytecodeProcessorsCode(pool, ctClass, bytecodeProcessorsField);
    }
  }

  private void processTomcat8BytecodeProcessors(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtField transformers = null;
    try {
      transformers = ctClass.getDeclaredField("transformers");
    } catch (NotFoundException e) {
    }
    if (transformers != null) {
      addTomcat8BytecodeProcessorsCode(pool, ctClass, transformers);
    }
  }

  private void addCommonBytecodeProcessorsCode(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Each constructor registers the new loader with the integration as a bytecode processor,
    // passing WeakUtil.weakCBP($0) and true.
    for (CtConstructor constructor : ctClass.getConstructors()) {
      constructor.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " //
          + weakUtilClass().getName() + ".weakCBP($0), " //
          + "true);");
    }

    CtMethod findClassMethod = ctClass.getDeclaredMethod("findClass");
    // __className keeps findClass's argument because inside the replaced calls $1 means the
    // replaced call's own first argument.
    findClassMethod.addLocalVariable("__className", pool.get(stringClass().getName()));
    findClassMethod.insertBefore("{__className = $1;}");
    findClassMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String name = m.getMethodName();
        if ("defineClass".equals(name) || "findClassInternal".equals(name)) {
          m.replace("{"
                  + monitorClass().getName() + ".enter(this, __className);" // the monitor is entered around the call
                  + "  $_ = $proceed($$);"
                  + "}");
        }
      }
    });
    // The true flag adds the exit as a finally block, so it also runs when findClass throws and
    // each enter is paired with an exit.
    findClassMethod.insertAfter(monitorClass().getName() + ".exit(this, $1);", true); // and exited when findClass finishes
  }

  private String isActiveCheck() {
    // The generated process method returns the bytes unchanged while the monitor reports cl active
    // for classname, which holds between the enter and exit calls placed in findClass.
    return "  if (" + monitorClass().getName() + ".isActive(cl, classname)) {"
            + "    return bytecode;"
            + "  }";
  }

  private void addGlassfishBytecodeProcessorsCode(ClassPool pool, CtClass ctClass, CtField bytecodeProcessorsField) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(pool.get(classBytecodeProcessorClass().getName()));
    addCommonBytecodeProcessorsCode(pool, ctClass);
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    // Each preprocessor receives the class name plus ".class", so "a.B" becomes "a.B.class"; a
    // non-null result replaces the bytes for the next one, and an exception is logged and the loop
    // continues with the previous bytes.
    CtMethod processBytecodeMethod = CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
    	    + isActiveCheck()
            + "  if (!this." + bytecodeProcessorsField.getName() + ".isEmpty()) { " //
            + "    String resourceName = classname + \".class\";" //
            + "    for (Iterator i = " + bytecodeProcessorsField.getName() + ".iterator(); i.hasNext(); ) { " //
            + "      com.sun.appserv.BytecodePreprocessor preprocessor = (com.sun.appserv.BytecodePreprocessor)i.next(); " //
            + "      try { " //
            + "        byte[] bytecodeResult = preprocessor.preprocess(resourceName, bytecode); " //
            + "        if (bytecodeResult != null) bytecode = bytecodeResult; " //
            + "      } catch (Exception e) {" //
            + "        Logger logger = LoggerFactory.getLogger(\"Glassfish Catalina WebappClassLoader integration\");" //
            + "        logger.log(\"Error while processing class bytecode with \" + preprocessor);" //
            + "        logger.error(e);" //
            + "      } " //
            + "    } " //
            + "  } " //
            + "  return bytecode; " //
            + "}", ctClass);
    ctClass.addMethod(processBytecodeMethod);
  }

  private void addTomcat8BytecodeProcessorsCode(ClassPool pool, CtClass ctClass, CtField transformersField) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(pool.get(classBytecodeProcessorClass().getName()));
    addCommonBytecodeProcessorsCode(pool, ctClass);
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    // The transformers get the name with dots replaced by slashes, so "a.B" becomes "a/B", with
    // null passed for the redefined class and the protection domain; null results and exceptions
    // are handled as in the other variant.
    CtMethod processBytecodeMethod = CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
    	    + isActiveCheck()
            + "  if (!this." + transformersField.getName() + ".isEmpty()) { " //
            + "    String resourceName = classname.replace(\".\", \"/\");" //
            + "    for (Iterator i = " + transformersField.getName() + ".iterator(); i.hasNext(); ) { " //
            + "      java.lang.instrument.ClassFileTransformer preprocessor = (java.lang.instrument.ClassFileTransformer) i.next(); " //
            + "      try { " //
            + "        byte[] bytecodeResult = preprocessor.transform(cl, resourceName, null, null, bytecode); " //
            + "        if (bytecodeResult != null) bytecode = bytecodeResult; " //
            + "      } catch (Exception e) {" //
            + "        Logger logger = LoggerFactory.getLogger(\"Tomcat Catalina WebappClassLoader integration\");" //
            + "        logger.log(\"Error while processing class bytecode with \" + preprocessor);" //
            + "        logger.error(e);" //
            + "      } " //
            + "    } " //
            + "  } " //
            + "  return bytecode; " //
            + "}", ctClass);
    ctClass.addMethod(processBytecodeMethod);
  }

  static Class stringClass() {
    return String.class;
  }

  /**
   * Looks up WeakUtil by name and caches it.
   */
  static Class weakUtilClass() {
    // Resolved lazily through classForName, so a missing class surfaces only on first use; the
    // cache is not synchronized, so concurrent first calls may each resolve it.
    if (weakUtilClass == null) {
      weakUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil");
    }

    return weakUtilClass;
  }

  static Class weakUtilClass;

  static Class monitorClass() {
    // Resolved and cached like weakUtilClass.
    if (monitorClass == null) {
      monitorClass = classForName("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor");
    }

    return monitorClass;
  }
  static Class monitorClass;

  static Class classBytecodeProcessorClass() {
    // Resolved and cached like weakUtilClass.
    if (classBytecodeProcessorClass == null) {
      classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor");
    }
    return classBytecodeProcessorClass;
  }
  static Class classBytecodeProcessorClass;

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A ClassNotFoundException is rethrown as NoClassDefFoundError carrying the original
      // exception as its cause, so callers need not catch a checked exception.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
