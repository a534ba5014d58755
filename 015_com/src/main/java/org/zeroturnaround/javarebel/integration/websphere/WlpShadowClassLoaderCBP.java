/*
 * Patches a class loader so that loaded and reloadable classes are found before its normal lookup.
 * It also registers the loader with the integration, using its wrapped loader field as the
 * resource source. findClass is matched in order: the (String, LibertyLoader$DelegatePolicy,
 * boolean) form first, then (String, boolean), then (String). The fuller hooks inside the method
 * body are added only to the three-argument form.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WlpShadowClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    
    // The field is shadowedLoader when declared, otherwise originalLoader. The inserted code casts
    // its value to ClassResourceSource, so the object must implement that interface at run time or
    // the cast throws.
    String targetFieldName;
    if (JavassistUtil.hasDeclaredField(ctClass, "shadowedLoader")) {
      targetFieldName = "shadowedLoader";
    } else {
      targetFieldName = "originalLoader";
    }
    

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // Only super-calling constructors are patched, giving one registration per instance.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter(
            "IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) this."+targetFieldName+");");
      }
    }


    // findClass(String, LibertyLoader.DelegatePolicy, boolean)
    CtMethod findClass = JavassistUtil.getDeclaredMethod(ctClass, "findClass", String.class.getName(), "com.ibm.ws.classloading.internal.LibertyLoader$DelegatePolicy", boolean.class.getName());
    // This lookup returns null when no such method exists, which selects the simpler branch below.
    // The package import lets the inserted code name LibertyLoader.
    if (findClass != null) {
      pool.importPackage("com.ibm.ws.classloading.internal");
      try {
      // The early lookup runs only for a loader that is not parent-first, or when the policy is
      // already searchedParent. The findLoadedClass check and the reloadable lookup run together
      // under the loader's own monitor.
      findClass.insertBefore(
      "if (!shadowedLoader.isParentFirst() || $2 == LibertyLoader.DelegatePolicy.searchedParent) {" +
      "  Class result = null;" +
      "  synchronized ($0) {" +
      "    result = findLoadedClass($1);" +
      "    if (result == null)" +
      "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "  }" +
      "  if (result != null)" +
      "    return result;" +
      "}");
      } catch(CannotCompileException e) {
        // shadowedLoader.isParentFirst() cannot be compiled, check the delegate policy only
        findClass.insertBefore(
            "if ($2 != LibertyLoader.DelegatePolicy.checkParent) {" +
            "  Class result = null;" +
            "  synchronized ($0) {" +
            "    result = findLoadedClass($1);" +
            "    if (result == null)" +
            "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "  }" +
            "  if (result != null)" +
            "    return result;" +
            "}");
        
      }
      // Inside an ExprEditor, $0 is the target of the replaced call, so the inserted code uses
      // this for the loader. $1 is the intercepted call's first argument, passed as the class
      // name. A null from findClassBytes triggers the reloadable lookup and an early return. A
      // ClassNotFoundException from loadFromParent is swallowed so that the same lookup can fill
      // $_.
      findClass.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("findClassBytes".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
            "if ($_ == null) {" +
            "  Class result = null;" +
            "  synchronized (this) {" +
            "    result = this.findLoadedClass($1);" +
            "    if (result == null)" +
            "      result = IntegrationFactory.getInstance().findReloadableClass(this, $1);" +
            "  }" +
            "  if (result != null)" +
            "    return result;" +
            "}");
          } else if ("loadFromParent".equals(m.getMethodName())) {
            m.replace("try {"+
            "  $_ = $proceed($$);"+
            "} catch (ClassNotFoundException e) {}" +
            "if ($_ == null) {" +
            "  synchronized (this) {" +
            "    $_ = this.findLoadedClass($1);" +
            "    if ($_ == null)" +
            "      $_ = IntegrationFactory.getInstance().findReloadableClass(this, $1);" +
            "  }" +
            "}");
          }
        }
      });
    } else {
      // The (String, boolean) form is preferred, with the single-String form as the fallback.
      findClass = JavassistUtil.getDeclaredMethod(ctClass, "findClass", String.class, boolean.class);
      if (findClass == null) {
        findClass = JavassistUtil.getDeclaredMethod(ctClass, "findClass", String.class);
      }
      // This hook has no policy guard: any loaded or reloadable match returns before the original
      // body.
      findClass.insertBefore(
          "{"+
          "  Class result = null;" +
          "  synchronized ($0) {" +
          "    result = findLoadedClass($1);" +
          "    if (result == null)" +
          "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "  }" +
          "  if (result != null)" +
          "    return result;" +
          "}");      
    }
  }
}
