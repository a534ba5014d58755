/*
 * Rewrites the proxy factory class at load time so its construction proxy can be rebuilt after the
 * declaring class reloads. The class is left untouched unless it has a declaringClass field.
 * Otherwise it becomes a ClassEventListener. Its constructor body is kept as jrReinit, and create
 * is instrumented to remember each new ProxyConstructor together with its enhancer. A copy of
 * create, jrCreate, reuses that enhancer and proxy object. On a class event, onClassEvent runs
 * jrReinit and then jrCreate against the remembered proxy, as long as it has not been collected.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AttributeInfo;
import org.zeroturnaround.bundled.javassist.bytecode.CodeAttribute;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the Guice CGLib proxy factory rebuild its construction proxy
 * when the declaring class is reloaded.
 */
public class ProxyFactoryCBP extends JavassistClassBytecodeProcessor {
  
  private static final Logger    jrLogger = LoggerFactory.getLogger("CgLib");
  
  /**
   * Class objects cached lazily by loadClass; only their names are used, to fetch the matching
   * CtClass from the pool.
   */
  static Class classEventListener;
  static Class classObject;

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // These imports let the Java source strings compiled below use short names such as
    // WeakReference, WeakHashMap, ReloaderFactory and WeakUtil.
    pool.importPackage("java.util");
    pool.importPackage("java.lang.ref");
    pool.importPackage("java.lang.reflect");

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    try {
	// The return in the catch comes before any field or method is added, so a class without
	// declaringClass keeps its original bytecode.
	cc.getDeclaredField("declaringClass");
    } catch (Exception e) {
      // Older Guice versions don't have it
      jrLogger.info("{} does not have declaringClass, older Guice", cc.getName());
      return;
    }

    cc.addField(CtField.make("private Object originalMethodAspects = null;", cc));
    cc.addField(CtField.make("private WeakReference oldConstructionProxy = null;", cc));
    // Both static maps hold their construction-proxy keys weakly; onClassEvent reads the enhancer
    // map.
    cc.addField(CtField.make("private static Map constructionProxyToProxyFactory = Collections.synchronizedMap(new WeakHashMap());", cc));
    cc.addField(CtField.make("private static Map constructionProxyToEnhancer = Collections.synchronizedMap(new WeakHashMap());", cc));

    cc.addInterface(pool.get((classEventListener == null ? (classEventListener = loadClass("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListener).getName()));
    CtMethod created = null;

    // Each constructor is copied to a method named jrReinit, but only the last copy is added.
    // Every constructor saves its second argument, which onClassEvent later passes back as an
    // Iterable.
    for (CtConstructor ctc : cc.getDeclaredConstructors()) {
      created = ctc.toMethod("jrReinit", cc);
      ctc.insertAfter("originalMethodAspects = $2;");
    }
    
    cc.addMethod(created);

    CtMethod create = cc.getDeclaredMethod("create");
    create.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr ne) throws CannotCompileException {
        // Inside this replacement, $1 is the ProxyConstructor's first constructor argument, stored
        // as the enhancer. The reload listener is registered only on the first creation, when no
        // weak reference exists yet.
        if (ne.getClassName().indexOf("ProxyConstructor") != -1) {
          ne.replace(
	        "$_ = $proceed($$);" +
		"if (oldConstructionProxy == null) {" +
		  " ReloaderFactory.getInstance().addClassReloadListener(declaringClass, WeakUtil.weakCEL(this));" +
		"}" +
		"oldConstructionProxy = new WeakReference($_);" +
		"constructionProxyToEnhancer.put($_, $1);" +
		"constructionProxyToProxyFactory.put($_, this);"
	  );
	}
      }

    });


    // Copy of create that reuses the given enhancer and the old construction proxy
    CtMethod jrCreate = CtNewMethod.copy(create, "jrCreate", cc, null);
    // The added Object parameter becomes $1 because onClassEvent calls jrCreate with exactly one
    // argument.
    jrCreate.addParameter(pool.get((classObject == null ? (classObject = loadClass("java.lang.Object")) : classObject).getName()));
    jrCreate.addLocalVariable("oldEnhancer", pool.get((classObject == null ? (classObject = loadClass("java.lang.Object")) : classObject).getName()));
    jrCreate.insertBefore("oldEnhancer = $1;");
    cc.addMethod(jrCreate);

    jrCreate.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        // The newEnhancer call is replaced by the passed-in enhancer, cast to the call's declared
        // return type.
        if ("newEnhancer".equals(mc.getMethodName())) {
          try {
            mc.replace(
              "{" +
                " $_ = (" + mc.getMethod().getReturnType().getName() + ")oldEnhancer;" +
              "}"
            );
          } catch (NotFoundException e) {
            jrLogger.error(e);
          }
        }
      }

      @Override
      public void edit(NewExpr ne) throws CannotCompileException {
        // While the old proxy is still reachable, it is reused and its three fields are
        // overwritten with constructor arguments 2 to 4. If it has been collected, a new proxy is
        // constructed.
        if (ne.getClassName().endsWith("ProxyConstructor")) {
          ne.replace(
              "{" +
                " Object proxy = oldConstructionProxy.get();" +
                " if (proxy != null) {" +
                "   $_ = ($r) proxy;" +
                "   (($r)$_).injectionPoint = $2;" +
                "   (($r)$_).callbacks = $3;" +
                "   (($r)$_).methodInterceptors = $4;" +
                " }" +
                " else {" +
                "   $_ = $proceed($$);" +
                " }" +
              "}"
          );
        }
      }

    });
    
    // The LocalVariableTypeTable was copied from create and does not describe the parameter and
    // local added above.
    CodeAttribute ca = jrCreate.getMethodInfo().getCodeAttribute();
    AttributeInfo ai = ca.getAttribute("LocalVariableTypeTable");
    ca.getAttributes().remove(ai);

    cc.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
	" Object proxy = oldConstructionProxy.get();" +
	" if (proxy != null) {" +
	"   LoggerFactory.getLogger(\"CgLib\").info(\"Update Enhancer for '{}'\", klass.getName());" +
	"   jrReinit(injectionPoint, (Iterable)originalMethodAspects);" +
	"   jrCreate(constructionProxyToEnhancer.get(proxy));" +
	" }" +
      "}", cc
    ));
    // PRIORITY_CORE - 50 sets the order of this listener relative to listeners with other
    // priorities.
    cc.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_CORE - 50; }", cc));

  }
  /**
   * A missing class is rethrown as NoClassDefFoundError with the original exception as its cause.
   */
  static Class loadClass(String name) {
        Class result = null;
        try {
                result = Class.forName(name);
        } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        return result;
  }

}
