/*
 * Instruments a proxy-factory class so that, when the proxied class is reloaded, the construction
 * proxy it already handed out is refreshed in place rather than replaced. Constructors record
 * their second argument, and create() registers a reload listener and weakly remembers the built
 * proxy together with the first argument of its constructor. A rewritten copy, jrCreate, reuses
 * that remembered proxy and argument. onClassEvent joins the pieces by rerunning the constructor
 * body through jrReinit and then calling jrCreate.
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
import org.zeroturnaround.bundled.javassist.bytecode.CodeAttribute;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  static final Logger       jrLogger     = LoggerFactory.getLogger("CgLib");

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
     cp.importPackage("java.util");
     cp.importPackage("java.lang.ref");
     cp.importPackage("java.lang.reflect");
     cp.importPackage("org.zeroturnaround.javarebel");
     cp.importPackage("org.zeroturnaround.javarebel.integration.util");
     //Older Guice versions have no declaringClass field, leave them untouched
     boolean bHasDeclClass = true;
     try {
           cc.getDeclaredField("declaringClass");
     } catch (Exception e) {
           bHasDeclClass = false;
     };
     if (!bHasDeclClass) {
           jrLogger.info("{} does not have declaringClass, "
                 + "older Guice", cc.getName());
           return;
     }

     // Holds the constructor's second argument so that jrReinit can be replayed with it; it is
     // cast to Iterable at the call in onClassEvent.
     cc.addField(CtField.make("private Object originalMethodAspects = null;",
               cc));
     // Stays null until create() first builds a ProxyConstructor, and that null test is what
     // limits listener registration to once per factory.
     cc.addField(CtField.make("private WeakReference oldConstructionProxy = null;",
                 cc));
     // Both maps are keyed by construction proxy and shared by all instances; weak keys let
     // entries drop once a proxy is unreachable.
     cc.addField(CtField.make("private static Map constructionProxyToProxyFactory = Collections.synchronizedMap(new WeakHashMap());",
                 cc));
     cc.addField(CtField.make("private static Map constructionProxyToEnhancer = Collections.synchronizedMap(new WeakHashMap());",
                 cc));

     // Lets this factory itself be wrapped by WeakUtil.weakCEL and registered as a reload listener
     // from inside create().
     cc.addInterface(cp.get(ClassEventListener.class.getName()));
     CtConstructor[] cts = cc.getDeclaredConstructors();
     CtMethod jrReinitMethod = null;
     for (int i = 0; i < cts.length; i++) {
        // toMethod runs before insertAfter, so jrReinit gets the plain constructor body without
        // the assignment. Each pass overwrites the variable, so the last declared constructor
        // becomes jrReinit.
        jrReinitMethod = cts[i].toMethod("jrReinit", cc);
        cts[i].insertAfter("originalMethodAspects = $2;");
     }
     cc.addMethod(jrReinitMethod);

     CtMethod method = cc.getDeclaredMethod("create");

     method.instrument(new ExprEditor() {

         public void edit(NewExpr e) throws CannotCompileException {

            // After each ProxyConstructor is built, registers for reloads of declaringClass the
            // first time only, then maps the proxy to its first constructor argument and to this
            // factory.
            if (e.getClassName().indexOf("ProxyConstructor")!=-1){
                e.replace("$_ = $proceed($$);"+

                "if (oldConstructionProxy == null) {  "+

                  "ReloaderFactory.getInstance().addClassReloadListener(declaringClass, WeakUtil.weakCEL(this));"+
                "}"+

                "oldConstructionProxy = new WeakReference($_);"+

                "constructionProxyToEnhancer.put($_, $1);"+

                "constructionProxyToProxyFactory.put($_, this);");
            }

          }});

      // Copied after create is instrumented, so it starts with the same body. The added Object
      // parameter makes it callable as jrCreate(enhancer), which is how onClassEvent uses it.
      CtMethod jrCreate = CtNewMethod.copy(method, "jrCreate",   cc, null);
      jrCreate.addParameter(cp.get(Object.class.getName()));
      //indicate that we have used the old Enhancer in the method jrCreate
      jrCreate.addLocalVariable("oldEnhancer", cp.get(Object.class.getName()));
      jrCreate.insertBefore("oldEnhancer = $1;");

      cc.addMethod(jrCreate);

      jrCreate.instrument(new ExprEditor() {

         public void edit(MethodCall e) throws CannotCompileException {
           // Instead of building a fresh enhancer, returns the one passed in, cast to
           // newEnhancer's declared return type.
           if ("newEnhancer".equals(e.getMethodName())) {
              try {
                 //if we have Enhancer try to return it
                e.replace("{  $_ = (" + e.getMethod().getReturnType().getName()+ ")oldEnhancer;"+ "}");
              } catch (NotFoundException e1) {
                // If that return type cannot be resolved, the call is left as it was and the
                // problem is only logged.
                jrLogger.error(e1);
              }
           }
        }
        public void edit(NewExpr e) throws CannotCompileException {


         // Reuses the still-reachable proxy and overwrites its injectionPoint, callbacks and
         // methodInterceptors with constructor arguments 2 to 4, so existing holders see the new
         // callbacks. A collected proxy is rebuilt normally.
         if (e.getClassName().endsWith("ProxyConstructor")) {
           e.replace("{  Object proxy = oldConstructionProxy.get();  "+

           "if (proxy != null) {    $_ = ($r) proxy;    (($r)$_).injectionPoint = $2;    (($r)$_).callbacks = $3;    (($r)$_).methodInterceptors = $4;  }  "+

           "else {    $_ = $proceed($$);  }"+"}");

         }
     }});
    //remove the LocalVariableTypeTable attribute from jrCreate
    CodeAttribute codeAttribute = jrCreate.getMethodInfo().getCodeAttribute();
    // jrCreate's parameter list and locals no longer match create's, so the generic local-variable
    // table copied from create is dropped.
    codeAttribute.getAttributes().remove(codeAttribute.getAttribute("LocalVariableTypeTable"));

    // Acts only while the remembered proxy is reachable: it reruns the constructor logic with the
    // stored injectionPoint and aspects, then rebuilds with the enhancer mapped to that proxy.
    cc.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {  Object proxy = oldConstructionProxy.get();  "+

    "if (proxy != null) {"+

    "LoggerFactory.getLogger(\"CgLib\").info(\"Update Enhancer for '{}'\", klass.getName());  "+

    "jrReinit(injectionPoint, (Iterable)originalMethodAspects);    jrCreate(constructionProxyToEnhancer.get(proxy));  }}"
    , cc));
    cc.addMethod(CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_CORE - 50;}",
                cc));
  }
}
