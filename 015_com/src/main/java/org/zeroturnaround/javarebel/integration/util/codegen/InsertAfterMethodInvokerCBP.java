/*
 * Weaves a call to one AfterMethodCallHandler into the exit of selected methods and super-calling
 * constructors, using Javassist source snippets. Each chosen behavior gets the snippet twice: as
 * an after-block for normal returns, and as a Throwable catch that reports the exception and then
 * rethrows it. The snippet finds the handler by the identifier fixed in the constructor, either
 * through the provider's Accessor on every call or through a per-class cache field filled on first
 * use.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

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

/**
 * Inserts after method invoker code.
 */
class InsertAfterMethodInvokerCBP extends JavassistClassBytecodeProcessor implements MethodInvokerCBP {
  private static final Logger log = LoggerFactory.getLogger(InsertAfterMethodInvokerCBP.class.getSimpleName());

  /** Cache field name */
  private static final String CACHE_FIELD_NAME = "__jrJavaCodeInvokerCache";

  /** Behavior selector */
  private final BehaviorSelector selector;

  /** Unique handler identifier */
  private final String identifier;

  /** Accessor provider class */
  private final Class<?> accessorProvider;
  
  /** Whether to cache after method call handler **/
  private final boolean isCache;

  public InsertAfterMethodInvokerCBP(AfterMethodCallHandler afterMethodCallHandler, BehaviorSelector selector, Class<?> accessorProvider, boolean isCache) {
    this.selector = selector;
    this.accessorProvider = accessorProvider;
    // This is the handler's identity string, embedded as a literal in the woven code; the handler
    // must be registered in the Accessor under this same value.
    this.identifier = MiscUtil.identityToString(afterMethodCallHandler);
    this.isCache = isCache;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    // These imports let the compiled snippets use short names such as ReturnValueFactory and
    // LoggerFactory.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.codegen");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("java.util");
    cp.importPackage(Accessor.class.getName());
    
    log.trace("Starting patching " + clazz.getName());
    
    // The cache field has to exist before any snippet that reads it is compiled into the class.
    if (isCache) {
      InternalUtil.addJavaCodeInvokerCache(clazz, log, CACHE_FIELD_NAME);
    }
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (selector.isHandlerApplied(method)) {
        log.trace("patch method " + method.getMethodInfo());
        // Adding inter call to the method exit 
        method.insertAfter(createInvokerCode(clazz, method, false));
        // Enabling catching after exceptions
        method.addCatch(createInvokerCode(clazz, method, true), cp.get(Throwable.class.getName()));
      }
    }
    for (CtConstructor constructor : clazz.getDeclaredConstructors()) {
      // Only constructors that call super are patched, so a constructor delegating through
      // this(...) does not run the handler twice for one object.
      if (constructor.callsSuper()) {
        if (selector.isHandlerApplied(constructor)) {
          log.trace("patch constructor " + constructor.getMethodInfo());
          // Adding inter call
          constructor.insertAfter(createInvokerCode(clazz, constructor, false));

          // Enabling catching after exceptions
          constructor.addCatch(createInvokerCode(clazz, constructor, true), cp.get(Throwable.class.getName()));
        }
      }
    }
    log.trace("Finished patching " + clazz.getName()); 
  }

  private String createInvokerCode(CtClass clazz, CtMethod method, boolean catchedExc) throws NotFoundException {
    return createInvokerCode(clazz, method, catchedExc, method.getReturnType().equals(CtClass.voidType), "$_");
  }

  private String createInvokerCode(CtClass clazz, CtConstructor constructor, boolean catchedExc) throws NotFoundException {
    // Constructors are never treated as void: $0, the newly built object, is reported as the
    // return value.
    return createInvokerCode(clazz, constructor, catchedExc, false, "$0");
  }

  private String createInvokerCode(CtClass clazz, CtBehavior behavior, boolean catchedExc, boolean isVoidType, String returnType) throws NotFoundException {
    // $w boxes a primitive result and $_ is the returned value; for example an int return of 5
    // reaches valueType as Integer 5.
    String value = isVoidType ? "ReturnValueFactory.voidType()"
                              : "ReturnValueFactory.valueType((" + '$' + "w)" + returnType + ")";

    if (catchedExc) {
      // In the catch variant, $e, the caught Throwable, replaces the return value.
      value = "ReturnValueFactory.exceptionType($e, " + isVoidType + ")";
    }
    final boolean isStatic = Modifier.isStatic(behavior.getModifiers());
    // Static behaviors have no this, so the class literal serves as the target.
    String instance = isStatic ? clazz.getName() + ".class" : "$0";
    
    if (!isCache) {
      // Handler failures are logged and swallowed, so they never change the woven method's
      // outcome. In the catch variant, the finally block rethrows the original $e.
      return "try {"
        + "  " + Accessor.class.getName() + " _jrAccessor = " + accessorProvider.getName() + ".getAccessor();"
        + "  _jrAccessor.invokeAfterHandler(\"" + identifier + "\", " + instance + ", \"" + behavior.getName() + "\", $args, " + value + ");"
        + "} catch (Exception _jrEx) {"
        + "  LoggerFactory.getLogger(\"" + JavaCodeInvokerCBPFactory.class.getSimpleName() + "\").error(_jrEx);"
        + "} finally {"
        + "  " + (catchedExc ? "throw $e;" : "")
        + "}";
    } else {
      // On a cache miss, the handler is fetched from the Accessor once and stored. If it is
      // unregistered, calling the null handler throws a NullPointerException, which is caught and
      // logged.
      return "try {"
        + "  " + AfterMethodCallHandler.class.getName() + " _handler = (" + AfterMethodCallHandler.class.getName() + ")" + CACHE_FIELD_NAME + ".get(\"" + identifier + "\");"
        + "  if (_handler == null) {"
        + "    " + Accessor.class.getName() + " _jrAccessor = " + accessorProvider.getName() + ".getAccessor();"
        + "    _handler = _jrAccessor.getAfterHandler(\"" + identifier + "\");"
        + "    " + CACHE_FIELD_NAME + ".put(\"" + identifier + "\", _handler);"
        + "  }"
        + "  _handler.onInsertAfter(" + instance + ", \"" + behavior.getName() + "\", $args, " + value + ");"
        + "} catch (Exception _jrEx) {"
        + "  LoggerFactory.getLogger(\"" + JavaCodeInvokerCBPFactory.class.getSimpleName() + "\").error(_jrEx);"
        + "} finally {"
        + "  " + (catchedExc ? "throw $e;" : "")
        + "}";      
    } 
  }

  public String getIdentifier() {
    return identifier;
  }
}
