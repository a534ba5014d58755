/*
 * Javassist bytecode processor that patches the selected declared methods of a class, and those
 * constructors that call super, so that an AfterMethodCallHandler runs both on normal return and
 * when the body throws any Throwable. The handler gets the receiver (or the class literal for
 * static members), the member name, $args and a ReturnValue describing the outcome. It is reached
 * either by asking accessorProvider.getAccessor() on every call, or through a per-class cache
 * field that InternalUtil adds and that is filled on first use. Errors raised by the handler are
 * logged and swallowed, while an exception thrown by the original body is rethrown.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import com.talnolio.javarebel.tG;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class InsertAfterMethodInvokerCBP extends JavassistClassBytecodeProcessor implements MethodInvokerCBP {

  private static final Logger log = LoggerFactory.getLogger(tG.a_2(InsertAfterMethodInvokerCBP.class));
  private final BehaviorSelector selector;
  private final String identifier;
  private final Class accessorProvider;
  private final boolean isCache;
  private static final String CACHE_FIELD_NAME = "__jrJavaCodeInvokerCache";

  /**
   * Only the handler's identity string is kept, not the handler itself. At run time it must be
   * registered in the Accessor under that same string.
   */
  public InsertAfterMethodInvokerCBP(AfterMethodCallHandler handler, BehaviorSelector selector, Class accessorProvider, boolean isCache) {
    this.selector = selector;
    this.accessorProvider = accessorProvider;
    this.identifier = MiscUtil.identityToString(handler);
    this.isCache = isCache;
  }

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the generated source use unqualified names such as ReturnValueFactory and
    // LoggerFactory.
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util.codegen");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("java.util.concurrent");
    classPool.importPackage("java.util");
    classPool.importPackage(Accessor.class.getName());
    log.trace("Starting patching " + ctClass.getName());
    // The cache field must exist before any code that refers to CACHE_FIELD_NAME is compiled into
    // the methods.
    if (isCache) {
      InternalUtil.addJavaCodeInvokerCache(ctClass, log, CACHE_FIELD_NAME);
    }
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (selector.isHandlerApplied(methods[i])) {
        log.trace("patch method " + methods[i].getMethodInfo());
        // insertAfter runs on normal return. addCatch then wraps the body, and its code rethrows
        // $e, so one patched method reports both outcomes.
        methods[i].insertAfter(createInvokerCode(ctClass, methods[i], false));
        String catchBlockCode = createInvokerCode(ctClass, methods[i], true);
        methods[i].addCatch(catchBlockCode, classPool.get(Throwable.class.getName()));
      }
    }
    CtConstructor[] cts = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cts.length; i++) {
      // Constructors that delegate to this(...) are skipped.
      if (cts[i].callsSuper() && selector.isHandlerApplied(cts[i])) {
        log.trace("patch constructor " + cts[i].getMethodInfo());
        cts[i].insertAfter(createInvokerCode(ctClass, cts[i], false));
        String catchBlockCode = createInvokerCode(ctClass, cts[i], true);
        cts[i].addCatch(catchBlockCode, classPool.get(Throwable.class.getName()));
      }
    }
    log.trace("Finished patching " + ctClass.getName());
  }


  private String createInvokerCode(CtClass ctClass, CtMethod method, boolean withException) throws NotFoundException {
    // In insertAfter code, $_ holds the value about to be returned. The return type only decides
    // whether voidType or valueType is reported.
    return createInvokerCode(ctClass, method, withException, method.getReturnType().equals(CtClass.voidType), "$_");
  }

  private String createInvokerCode(CtClass ctClass, CtConstructor method, boolean withException) throws NotFoundException {
    // For a constructor the value reported is $0, the object just constructed.
    return createInvokerCode(ctClass, method, withException, false/* no return for ctor */, "$0");
  }

  private String createInvokerCode(CtClass ctClass, CtBehavior method, boolean withException, boolean isVoid, String retParamName) throws NotFoundException {
    // ($w) boxes primitive results. For example, an int method returning 5 reports
    // valueType(Integer 5).
    String retCode = isVoid ? "ReturnValueFactory.voidType()" : "ReturnValueFactory.valueType(($w)" + retParamName + ")";
    // In the catch block the outcome becomes exceptionType($e, isVoid), where $e is the caught
    // Throwable.
    retCode = !withException ? retCode : "ReturnValueFactory.exceptionType($e, " + isVoid + ")";
    // Static members have no $0, so the declaring class literal, such as Foo.class, is passed
    // instead.
    String instanceCode = !Modifier.isStatic(method.getModifiers()) ? "$0" : ctClass.getName() + ".class";
    // Without the cache, the accessor is fetched on every call. The finally block rethrows $e only
    // in the catch variant; otherwise it is empty.
    if (!isCache) {
      return "try {  " +
      Accessor.class.getName() + " _jrAccessor = " + accessorProvider.getName() + ".getAccessor();" +
      "  _jrAccessor.invokeAfterHandler(\"" + identifier + "\", " + instanceCode + ", \"" + method.getName() + "\", $args, " + retCode + ");" +
      "} catch (Exception _jrEx) {" +
      "  LoggerFactory.getLogger(\"JavaCodeInvokerCBPFactory\").error(_jrEx);" +
      "} finally {" +
      "  " + (withException ? "throw $e;" : "") +
      "}";
    } else {
      // With the cache, the handler is read from the injected field by identifier. On a miss it is
      // fetched once through getAfterHandler and stored for later calls.
      return "try {  " +
      AfterMethodCallHandler.class.getName() + " _handler = (" + AfterMethodCallHandler.class.getName() + ")" + CACHE_FIELD_NAME + ".get(\"" + identifier + "\");" +
      "  if (_handler == null) {" +
      "    " + Accessor.class.getName() + " _jrAccessor = " + accessorProvider.getName() + ".getAccessor();" +
      "    _handler = _jrAccessor.getAfterHandler(\"" + identifier + "\");" +
      "    " + CACHE_FIELD_NAME + ".put(\"" + identifier + "\", _handler);" +
      "  }" +
      "  _handler.onInsertAfter(" + instanceCode + ", \"" + method.getName() + "\", $args, " + retCode + ");" +
      "} catch (Exception _jrEx) {" +
      "  LoggerFactory.getLogger(\"JavaCodeInvokerCBPFactory\").error(_jrEx);" +
      "} finally {" +
      "  " + (withException ? "throw $e;" : "") +
      "}";
    }
  }

  public String getIdentifier() {
    return identifier;
  }

}
