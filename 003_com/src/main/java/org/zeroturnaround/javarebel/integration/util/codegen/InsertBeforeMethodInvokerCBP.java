/*
 * Javassist bytecode processor that injects a call to a BeforeMethodCallHandler at the start of
 * each selected declared method and of each selected constructor that calls super. The handler
 * gets the receiver or class literal, the member name and $args. It is reached through
 * accessorProvider.getAccessor() on every call, or through a per-class cache field that
 * InternalUtil adds and fills on first lookup. Any exception from the lookup or the handler is
 * logged and swallowed, so the original body always runs afterwards.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import com.talnolio.javarebel.tG;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class InsertBeforeMethodInvokerCBP extends JavassistClassBytecodeProcessor implements MethodInvokerCBP {

  private static final Logger log = LoggerFactory.getLogger(tG.a_2(InsertBeforeMethodInvokerCBP.class));
  private final BehaviorSelector selector;
  private final String identifier;
  private final Class accessorProvider;
  private final boolean isCache;
  private static final String CACHE_FIELD_NAME = "__jrJavaCodeInvokerCache";

  /**
   * The handler is identified only by its identity string, which must match the key it is
   * registered under in the Accessor.
   */
  public InsertBeforeMethodInvokerCBP(BeforeMethodCallHandler handler, BehaviorSelector selector, Class accessorProvider, boolean isCache) {
    this.selector = selector;
    this.accessorProvider = accessorProvider;
    this.identifier = MiscUtil.identityToString(handler);
    this.isCache = isCache;
  }

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("java.util.concurrent");
    classPool.importPackage("java.util");
    classPool.importPackage(Accessor.class.getName());
    log.trace("Starting patching " + ctClass.getName());
    // The cache field is added first because the injected code refers to it by name.
    if (isCache) {
      InternalUtil.addJavaCodeInvokerCache(ctClass, log, CACHE_FIELD_NAME);
    }
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (selector.isHandlerApplied(methods[i])) {
        log.trace("patch method " + methods[i].getMethodInfo());
        // insertBefore puts the code ahead of the whole method body.
        methods[i].insertBefore(createInvokerCode(ctClass, methods[i]));
      }
    }
    CtConstructor[] cts = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cts.length; i++) {
      // Constructors delegating to this(...) are not patched.
      if (cts[i].callsSuper() && selector.isHandlerApplied(cts[i])) {
        log.trace("patch constructor " + cts[i].getMethodInfo());
        // insertBeforeBody places the code after the super(...) call, so $0 passed to the handler
        // is an object whose superclass constructor has already run.
        cts[i].insertBeforeBody(createInvokerCode(ctClass, cts[i]));
      }
    }
    log.trace("Finished patching " + ctClass.getName());
  }

  private String createInvokerCode(CtClass ctClass, CtBehavior method) {
    // Static members have no $0, so the declaring class literal is passed instead.
    String instanceCode = !Modifier.isStatic(method.getModifiers()) ? "$0" : ctClass.getName() + ".class";
    // The uncached variant obtains the accessor on every call, and invokeBeforeHandler logs and
    // returns if the identifier is unknown.
    if (!isCache) {
      return "try {  " +
        Accessor.class.getName() + " _jrAccessor = " + accessorProvider.getName() + ".getAccessor();" +
        "  _jrAccessor.invokeBeforeHandler(\"" + identifier + "\", " + instanceCode + ", \"" + method.getName() + "\", $args);" +
        "} catch (Exception _jrEx) {" +
        "  LoggerFactory.getLogger(\"JavaCodeInvokerCBPFactory\").error(_jrEx);" +
        "}";
    } else {
      // The cached variant reads the handler from the injected field. On a miss it fetches it with
      // getBeforeHandler and stores it under the identifier.
      return "try {  " +
          BeforeMethodCallHandler.class.getName() + " _handler = (" + BeforeMethodCallHandler.class.getName() + ")" + CACHE_FIELD_NAME + ".get(\"" + identifier + "\");" +
          "  if (_handler == null) {" +
          "    " + Accessor.class.getName() + " _jrAccessor = " + accessorProvider.getName() + ".getAccessor();" +
          "    _handler = _jrAccessor.getBeforeHandler(\"" + identifier + "\");" +
          "    " + CACHE_FIELD_NAME + ".put(\"" + identifier + "\", _handler);" +
          "  }" +
          "  _handler.onInsertBefore(" + instanceCode + ", \"" + method.getName() + "\", $args);" +
          "} catch (Exception _jrEx) {" +
          "  LoggerFactory.getLogger(\"JavaCodeInvokerCBPFactory\").error(_jrEx);" +
          "}";
    }
  }

  public String getIdentifier() {
    return identifier;
  }
}
