/*
 * Weaves a call to one BeforeMethodCallHandler into the start of selected methods and
 * super-calling constructors, using Javassist source snippets. The snippet passes the target (the
 * class literal for static code), the method name and the arguments. It finds the handler by the
 * identifier fixed at construction, either through the Accessor on every call or through a
 * per-class cache field filled on first use.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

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

/**
 * Inserts before method invoker code.
 */
class InsertBeforeMethodInvokerCBP extends JavassistClassBytecodeProcessor implements MethodInvokerCBP {
  private static final Logger log = LoggerFactory.getLogger(InsertBeforeMethodInvokerCBP.class.getSimpleName());

  /** Cache field name */
  private static final String CACHE_FIELD_NAME = "__jrJavaCodeInvokerCache";

  /** Behavior selector */
  private final BehaviorSelector selector;

  /** Unique handler identifier */
  private final String identifier;

  /** Accessor provider class */
  private final Class<?> accessorProvider;
  
  /** Whether to cache before method call handler */
  private final boolean isCache;
  
  public InsertBeforeMethodInvokerCBP(BeforeMethodCallHandler beforeMethodCallHandler, BehaviorSelector selector, Class<?> accessorProvider, boolean isCache) {
    this.selector = selector;
    this.accessorProvider = accessorProvider;
    // The handler must be registered in the Accessor under this identity string, which the woven
    // code carries as a literal.
    this.identifier = MiscUtil.identityToString(beforeMethodCallHandler);
    this.isCache = isCache;
  }

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("java.util");
    cp.importPackage(Accessor.class.getName());
    
    log.trace("Starting patching " + clazz.getName());
    // The cache field is added before patching so that snippets referring to it can compile.
    if (isCache) {
      InternalUtil.addJavaCodeInvokerCache(clazz, log, CACHE_FIELD_NAME);
    }
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (selector.isHandlerApplied(method)) {
        log.trace("patch method " + method.getMethodInfo());
        // Adding inter call to the method body 
        method.insertBefore(createInvokerCode(clazz, method));
      }
    }
    for (CtConstructor constructor : clazz.getDeclaredConstructors()) {
      // Skipping constructors that delegate to this(...) limits the handler to one call per object
      // construction.
      if (constructor.callsSuper()) {
        if (selector.isHandlerApplied(constructor)) {
          log.trace("patch constructor " + constructor.getMethodInfo());
          // Adding inter call to the constructor body
          constructor.insertBeforeBody(createInvokerCode(clazz, constructor));
        }
      }
    }
    log.trace("Finished patching " + clazz.getName()); 
  }

  private String createInvokerCode(CtClass clazz, CtBehavior behavior) {
    final boolean isStatic = Modifier.isStatic(behavior.getModifiers());
    // Static behaviors have no this, so the class literal is passed as the target.
    String instance = isStatic ? clazz.getName() + ".class" : "$0";
    
    if (!isCache) {
      // Any exception from the lookup or the handler is logged and swallowed, so the woven method
      // body still runs.
      return "try {"
        + "  " + Accessor.class.getName() + " _jrAccessor = " + accessorProvider.getName() + ".getAccessor();"
        + "  _jrAccessor.invokeBeforeHandler(\"" + identifier + "\", " + instance + ", \"" + behavior.getName() + "\", $args);"
        + "} catch (Exception _jrEx) {"
        + "  LoggerFactory.getLogger(\"" + JavaCodeInvokerCBPFactory.class.getSimpleName() + "\").error(_jrEx);"
        + "}";
    } else {
      return "try {"
        + "  " + BeforeMethodCallHandler.class.getName() + " _handler = (" + BeforeMethodCallHandler.class.getName() + ")" + CACHE_FIELD_NAME + ".get(\"" + identifier + "\");"
        + "  if (_handler == null) {"
        + "    " + Accessor.class.getName() + " _jrAccessor = " + accessorProvider.getName() + ".getAccessor();"
        + "    _handler = _jrAccessor.getBeforeHandler(\"" + identifier + "\");"
        + "    " + CACHE_FIELD_NAME + ".put(\"" + identifier + "\", _handler);"
        + "  }"
        + "  _handler.onInsertBefore(" + instance + ", \"" + behavior.getName() + "\", $args);"
        + "} catch (Exception _jrEx) {"
        + "  LoggerFactory.getLogger(\"" + JavaCodeInvokerCBPFactory.class.getSimpleName() + "\").error(_jrEx);"
        + "}";
    } 
  }

  public String getIdentifier() {
    return identifier;
  }
}
