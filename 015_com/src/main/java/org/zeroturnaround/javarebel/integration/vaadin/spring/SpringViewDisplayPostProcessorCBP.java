/*
 * Adjusts the registerSpringViewDisplayBean overloads of the processed class so that Spring bean
 * definitions can be registered again on reload. Both the Class and the String overloads get a
 * call to beanFactory.clearMetadataCache() at entry. If the Class overload is not already
 * synchronized, the processor treats the library as an older version. In that case it makes both
 * overloads synchronized and wraps their registerBeanDefinition calls so that a second
 * registration is skipped.
 */
package org.zeroturnaround.javarebel.integration.vaadin.spring;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Fixes Vaadin Spring SpringViewDisplayPostProcessor to allow spring reloading.
 */
public class SpringViewDisplayPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
		// These imports let the Javassist source strings below use short names such as Map,
		// Logger, LoggerFactory and SpringViewDisplayRegistrationBean, so they must run before
		// those strings are compiled.
		pool.importPackage("java.util.Map");
		pool.importPackage("org.zeroturnaround.javarebel");
		pool.importPackage("com.vaadin.spring.internal.SpringViewDisplayRegistrationBean");
		pool.importPackage(JrSpringViewDisplayRegistrationBean.class.getName());
		// jrLog is used only by the trace call inside the replaced registerBeanDefinition
		// expression.
		cc.addField(CtField.make("Logger jrLog = LoggerFactory.getInstance().productPrefix(\"Vaadin-Spring\");", cc));
		// getDeclaredMethod throws if either overload is absent, which aborts the whole process
		// call before any method body is changed.
		CtMethod m1 = cc.getDeclaredMethod("registerSpringViewDisplayBean", pool.get(new String[]{Class.class.getName()}));
		CtMethod m2 = cc.getDeclaredMethod("registerSpringViewDisplayBean", pool.get(new String[]{String.class.getName()}));

		// This cache clear is inserted on every library version, independent of the version check
		// below.
		m1.insertBefore("beanFactory.clearMetadataCache();");
		m2.insertBefore("beanFactory.clearMetadataCache();");

		// The check looks at m1 only and must run before synchronizeMethod(m1); otherwise m1 would
		// always look synchronized and the patches would never be applied.
		if (!isNewerVaadinSpringThan121Or202(m1)) {
			synchronizeMethod(m1);
			synchronizeMethod(m2);
			avoidDuplicateRegistration(m1);
			avoidDuplicateRegistration(m2);
		}
	}

	/**
	 * With SYNCHRONIZED set, concurrent calls on one instance cannot interleave the
	 * check-then-register sequence that avoidDuplicateRegistration inserts.
	 */
	private void synchronizeMethod(CtMethod m) {
		m.setModifiers(m.getModifiers() | Modifier.SYNCHRONIZED);
	}

	/**
	 * Skips registering the bean definition when a SpringViewDisplayRegistrationBean
	 * is already present in the application context, and clears the bean factory metadata cache.
	 */
	private void avoidDuplicateRegistration(CtMethod m1) throws CannotCompileException {
		// The editor visits every method call in the body and replaces only calls named
		// registerBeanDefinition. $1 is that call's first argument, and $proceed($$) performs the
		// original call. Any existing bean of type SpringViewDisplayRegistrationBean causes the
		// skip, whatever name it has. The metadata cache is cleared after either branch.
		m1.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("registerBeanDefinition".equals(m.getMethodName())) {
					m.replace("{  Map beans = applicationContext.getBeansOfType(SpringViewDisplayRegistrationBean.class);"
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

	/*
	 * The version is detected heuristically: a synchronized method is treated as 1.2.1/2.0.2 or newer.
	 */
	private boolean isNewerVaadinSpringThan121Or202(CtMethod m1) {
		return isSynchronized(m1);
	}

	/**
	 * A bitwise test of the modifier flags, which is non-zero only when SYNCHRONIZED is set.
	 */
	private boolean isSynchronized(CtMethod getBeanOfType) {
		return (getBeanOfType.getModifiers() & Modifier.SYNCHRONIZED) != 0;
	}

}
