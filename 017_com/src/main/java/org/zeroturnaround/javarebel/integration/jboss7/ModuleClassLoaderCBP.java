/*
 * Rewrites an org.jboss.modules class loader with Javassist in two passes, run in order by
 * process. The first pass changes lookup. Resources and classes can be served through the
 * IntegrationFactory integration before the loader's own search, and the URL of each class spec
 * found is recorded. Errors whose class name starts with com.talnolio.javarebel skip the loader's
 * handlers, and one extra path is exposed in every module. The second pass turns the loader into a
 * ClassBytecodeProcessor that registers itself when constructed. It also brackets defineClass with
 * MonitorUtil calls keyed by class name plus loader identity, and the added process method checks
 * that key before transforming bytes.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.Handler;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    // These imports let the injected source strings use short names such as List, ArrayList,
    // Enumeration, IntegrationFactory and WeakUtil; without them Javassist could not compile those
    // snippets.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    processFinding(cp, cc);
    processBytecodeProcessors(cp, cc);
  }

  private void processFinding(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
    // The parameter list (String) is built from the lazily cached String class. When the
    // integration reports the name as replaced, the injected code wraps each URL from
    // findResources in a URLResource and returns that list, so the original lookup never runs;
    // otherwise the original body continues.
    CtMethod findMethod = cc.getDeclaredMethod("loadResourceLocal", cp.get(new String[]{(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName()}));
    findMethod.insertBefore(
      "{" +
      "  Integration integration = IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced($0, $1)) {" +
      "    Enumeration iter = integration.findResources($0, $1);" +
      "    List resources = new ArrayList();" +
      "    while (iter.hasMoreElements()) {" +
      "      java.net.URL rebelUrl = (java.net.URL) iter.nextElement();" +
      "      resources.add(new org.jboss.modules.URLResource(rebelUrl));" +
      "    }" +
      "    return resources;" +
      "  }" +
      "}");

    // loadClassLocal(String, boolean)
    findMethod = cc.getDeclaredMethod("loadClassLocal", new CtClass[] {cp.get((stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName()), cp.get(boolean.class.getName())});
    // __className holds the requested name for the whole method so that the getClassSpec rewrite
    // further down can record it; it is assigned first in the injected prologue, before any
    // original code runs.
    findMethod.addLocalVariable("__className", cp.get((stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName()));
    // The catch for NoClassDefFoundError must come before the one for LinkageError, its supertype.
    // For a name such as "a.b.C" the wrapper message reads "Failed to link a/b/C (" plus the
    // module field. Any other LinkageError first rechecks findLoadedClass and returns a class
    // loaded by then, resolving it when $2 is true.
    findMethod.insertBefore(
      "{" +
        "  __className = $1;" +
        "  try {" +
        "    Class result = findLoadedClass($1);" +
        "    if (result == null)" +
        "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null) {" +
        "      if ($2) {" +
        "        resolveClass(result);" +
        "      }" +
        "      return result;" +
        "    }" +
        "  }" +
        "  catch (NoClassDefFoundError e) {" +
        "    if (e.getClass().getName().startsWith(\"com.talnolio.javarebel\"))" +
        "      throw e;" +
        "    LinkageError ne = new LinkageError(\"Failed to link \" + ($1 == null ? \"null\" : $1.replace('.', '/')) + \" (\" + module + \")\");" +
        "    ne.initCause(e);" +
        "    throw ne;" +
        "  }" +
        "  catch (LinkageError e) {" +
        "    Class result = findLoadedClass($1);" +
        "    if (result != null) {" +
        "      if ($2) {" +
        "        resolveClass(result);" +
        "      }" +
        "      return result;" +
        "    }" +
        "    throw e;" +
        "  }" +
        "}");

    // record the URL of each class found through getClassSpec
    findMethod.instrument(new ExprEditor() {
      // $0 here is the object getClassSpec was called on, and this is the loader. The URL is
      // recorded only when both the spec and the matching resource are non-null, so failed lookups
      // leave no record.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getClassSpec".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  if ($_ != null) {" +
            "    org.jboss.modules.Resource r = $0.getResource($1);" +
            "    if (r != null) {" +
            "      IntegrationFactory.getInstance().recordClassResource(this, __className, r.getURL());" + 
            "    }" +
            "  }" +
            "}");
        }
      }

      // A handler with a null type (a finally block) or an unresolvable type is left as it is; a
      // NotFoundException from getType is ignored so that instrumentation of the remaining code
      // goes on.
      public void edit(Handler h) throws CannotCompileException {
        try {
          CtClass type = h.getType();
          if (type != null && "java.lang.Error".equals(type.getName())) {
            h.insertBefore("{" +
              "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\"))" +
              "    throw $1;" +
              "}");
          }
        } catch (NotFoundException e) {
        }
      }
    });

    CtMethod defineMethod = cc.getDeclaredMethod("defineClass");
    // let JRebel's own errors pass through defineClass unhandled
    defineMethod.instrument(new ExprEditor() {
      public void edit(Handler h) throws CannotCompileException {
        try {
          CtClass type = h.getType();
          if (type != null && "java.lang.NoClassDefFoundError".equals(type.getName())) {
            h.insertBefore("{" +
                "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\"))" +
                "    throw $1;" +
                "}");
          }
        } catch (NotFoundException e) {
        }
      }
      public void edit(MethodCall m) throws CannotCompileException {
        // $1 is the throwable passed to classDefineFailed. Errors from
        // com.talnolio.javarebel classes skip that call.
        if ("classDefineFailed".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  if (!$1.getClass().getName().startsWith(\"com.talnolio.javarebel\")) {" +
            "    $proceed($$);" +
            "  }" +
            "}");
        }
      }
    });

    // make the org/zeroturnaround/javarebel path visible in every module
    CtMethod setResourceLoadersMethod = cc.getDeclaredMethod("setResourceLoaders", cp.get(new String[] { "org.jboss.modules.Paths" , "org.jboss.modules.ResourceLoaderSpec[]"}));

    // Every call named getPaths or accept inside setResourceLoaders is rewritten, whatever its
    // target type. getPaths yields a new list with the extra path first, followed by the original
    // paths. accept returns true for that exact path without calling the original.
    setResourceLoadersMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getPaths".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  List list = new ArrayList();" +
            "  list.add(\"org/zeroturnaround/javarebel\");" +
            "  list.addAll($proceed($$));" +
            "  $_ = list;" +
            "}");
        } else if ("accept".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = \"org/zeroturnaround/javarebel\".equals($1) || $proceed($$);" +
            "}");
        }
      }
    });
  }

  /**
   * The interface added here is implemented by the process method appended at the end of this
   * method, so both steps must stay together or the class will not satisfy ClassBytecodeProcessor.
   */
  private void processBytecodeProcessors(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
    // add processing for byte code loading
    cc.addInterface(cp.get((classBytecodeProcessorClass != null ? classBytecodeProcessorClass : (classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor"))).getName()));
    
    // register CBP in constructor
    CtConstructor[] declaredConstructors = cc.getDeclaredConstructors();
    for (int i = 0; i < declaredConstructors.length; i++) {
      CtConstructor ctr = declaredConstructors[i];
      // Only constructors that call super get the registration; one that delegates through
      // this(...) reaches a super-calling constructor anyway, so each new loader registers once,
      // after its constructor body completes normally.
      if (ctr.callsSuper()) {
        StringBuffer call = new StringBuffer();
        call.append("IntegrationFactory.getInstance().addIntegrationProcessor($0, ");
        call.append((weakUtilClass != null ? weakUtilClass : (weakUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil"))).getName());
        call.append(".weakCBP($0), true);");
        ctr.insertAfter(call.toString());
      }
    }

    // wrap defineClass with monitoring
    CtMethod defineMethod = cc.getDeclaredMethod("defineClass");
    // The key is the slashed class name with the loader's identity hash appended as text, e.g.
    // "a.b.C" on a loader hashing to 1234 gives "a/b/C1234". The injected process method builds
    // the same string, so the two can match.
    defineMethod.addLocalVariable("__identity", cp.get((stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName()));

    StringBuffer before = new StringBuffer();
    before.append("{");
    before.append("__identity = $1.replace('.', '/') + System.identityHashCode($0);");
    before.append((monitorUtilClass != null ? monitorUtilClass : (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil"))).getName());
    before.append(".exit(__identity);");
    before.append("}");
    defineMethod.insertBefore(before.toString());

    // enter is placed immediately before each doDefineOrLoadClass call, so the key is only entered
    // around the actual define step, not the whole method.
    defineMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("doDefineOrLoadClass".equals(m.getMethodName())) {
          StringBuffer rplc = new StringBuffer();
          rplc.append("{");
          rplc.append((ModuleClassLoaderCBP.monitorUtilClass != null ? ModuleClassLoaderCBP.monitorUtilClass : (ModuleClassLoaderCBP.monitorUtilClass = ModuleClassLoaderCBP.classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil"))).getName());
          rplc.append(".enter(__identity);");
          rplc.append("  $_ = $proceed($$);");
          rplc.append("}");
          m.replace(rplc.toString());
        }
      }
    });

    StringBuffer after = new StringBuffer();
    after.append((monitorUtilClass != null ? monitorUtilClass : (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil"))).getName());
    after.append(".exit($1.replace('.', '/')");
    after.append(" + System.identityHashCode($0));");
    // With asFinally set to true, this exit runs on both normal return and an exception; it
    // recomputes the key from $1 and $0 rather than reading __identity.
    defineMethod.insertAfter(after.toString(), true);

    // add method to process byte code
    StringBuffer methodCode = new StringBuffer();

    // $0 in the new method is the loader itself, so the key matches the one defineClass used for
    // the same class name. While that key is active the bytes are returned untouched. Otherwise
    // the transformer field, if set, gets the slashed name and the bytes, and a null result keeps
    // the original array.
    methodCode.append("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {");
    methodCode.append("  if (").append(
        (monitorUtilClass != null ? monitorUtilClass
            : (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil"))).getName())
        .append(".isActive(classname.replace('.', '/') + System.identityHashCode($0)) ) {");
    methodCode.append("    return bytecode;");
    methodCode.append("  }");
    methodCode.append("  if (this.transformer != null) {");
    methodCode.append("   byte[] newBytes = this.transformer.transform(this, classname.replace('.', '/'), null, null, bytecode);");
    methodCode.append("   if (newBytes != null)").append("     bytecode = newBytes;").append("  }");
    methodCode.append("  return bytecode; ");
    methodCode.append("}");
    cc.addMethod(CtNewMethod.make(methodCode.toString(), cc));
  }
  /**
   * Lazy caches for Class lookups, filled by the inline conditionals on first use; a repeated
   * lookup just stores the same Class again.
   */
  static Class stringClass;
  static Class classBytecodeProcessorClass;
  static Class weakUtilClass;
  static Class monitorUtilClass;
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing class surfaces as NoClassDefFoundError carrying the ClassNotFoundException as
      // its cause, so callers need not declare the checked exception.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
