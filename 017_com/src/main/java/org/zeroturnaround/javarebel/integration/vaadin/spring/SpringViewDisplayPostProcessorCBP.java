/*
 * Patches the class that registers view-display beans in an application context. Both
 * registerSpringViewDisplayBean overloads, one taking a Class and one a String, first clear the
 * bean factory's metadata cache. When the Class overload is not already synchronized, both
 * overloads are made synchronized. Each registerBeanDefinition call inside them is then guarded so
 * it is skipped once any SpringViewDisplayRegistrationBean exists.
 */
package org.zeroturnaround.javarebel.integration.vaadin.spring;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SpringViewDisplayPostProcessorCBP extends JavassistClassBytecodeProcessor {

  static Class class$org$zeroturnaround$javarebel$integration$vaadin$spring$JrSpringViewDisplayRegistrationBean;
  static Class class$java$lang$Class;
  static Class class$java$lang$String;

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // These imports let short names in the inserted source, such as Map and
    // SpringViewDisplayRegistrationBean, resolve.
    pool.importPackage("java.util.Map");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("com.vaadin.spring.internal.SpringViewDisplayRegistrationBean");
    pool.importPackage((class$org$zeroturnaround$javarebel$integration$vaadin$spring$JrSpringViewDisplayRegistrationBean == null ? (class$org$zeroturnaround$javarebel$integration$vaadin$spring$JrSpringViewDisplayRegistrationBean = classForName("org.zeroturnaround.javarebel.integration.vaadin.spring.JrSpringViewDisplayRegistrationBean")) : class$org$zeroturnaround$javarebel$integration$vaadin$spring$JrSpringViewDisplayRegistrationBean).getName());
    // Adds the jrLog field that the rewritten registration code uses for its trace message.
    cc.addField(CtField.make("Logger jrLog = LoggerFactory.getInstance().productPrefix(\"Vaadin-Spring\");", cc));

    // Either lookup throws if the target lacks that overload, which aborts the whole processing.
    CtMethod m1 = cc.getDeclaredMethod("registerSpringViewDisplayBean", pool.get(new String[] { (class$java$lang$Class == null ? (class$java$lang$Class = classForName("java.lang.Class")) : class$java$lang$Class).getName() }));
    CtMethod m2 = cc.getDeclaredMethod("registerSpringViewDisplayBean", pool.get(new String[] { (class$java$lang$String == null ? (class$java$lang$String = classForName("java.lang.String")) : class$java$lang$String).getName() }));

    // The inserted calls compile against the target's own beanFactory field.
    m1.insertBefore("beanFactory.clearMetadataCache();");
    m2.insertBefore("beanFactory.clearMetadataCache();");

    // Only the Class overload's modifiers decide the branch; the String overload gets the same
    // treatment without being checked.
    if (!isNewerVaadinSpringThan121Or202(m1)) {
      // Older Vaadin Spring: make registration synchronized and skip duplicate bean definitions
      synchronizeMethod(m1);
      synchronizeMethod(m2);

      avoidDuplicateRegistration(m1);
      avoidDuplicateRegistration(m2);
    }
  }

  private void synchronizeMethod(CtMethod method) {
    // ORs in the synchronized flag and keeps the other modifier bits, so calls then run one at a
    // time on the method's monitor.
    int mod = method.getModifiers();
    mod = mod | Modifier.SYNCHRONIZED;
    method.setModifiers(mod);
  }

  private void avoidDuplicateRegistration(CtMethod method) throws CannotCompileException {
    // Matches calls by method name alone, whatever their receiver or argument types. Each match
    // becomes a block that skips the original call whenever the application context already holds
    // any SpringViewDisplayRegistrationBean, not only one for the same $1. Otherwise $proceed($$)
    // makes the original call with its original arguments. The metadata cache is cleared after
    // either branch.
    method.instrument(new ExprEditor() {
      @SuppressWarnings("rawtypes")
      public void edit(MethodCall m)
          throws CannotCompileException {
        if ("registerBeanDefinition".equals(m.getMethodName())) {
          m.replace("{"
              + "  Map beans = applicationContext.getBeansOfType(SpringViewDisplayRegistrationBean.class);"
              + "  if (!beans.isEmpty()) {"
              + "    jrLog.trace(\"SpringViewDisplayRegistrationBean definition for {} already registered, skipping adding duplicate.\", $1);"
              + "  } else {"
              + "    $proceed($$);"
              + "  }"
              + "  beanFactory.clearMetadataCache();"
              + "}");
        }
      }
    });
  }

  // Newer Vaadin Spring versions already declare the method synchronized
  private boolean isNewerVaadinSpringThan121Or202(CtMethod m) {
    return isSynchronized(m);
  }

  private boolean isSynchronized(CtMethod m) {
    return (m.getModifiers() & Modifier.SYNCHRONIZED) != 0;
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
