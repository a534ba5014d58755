/*
 * Makes the processed class implement JrSpringViewDisplayRegistrationBean and adds getters that
 * return its beanClass and beanName fields, so other code can read them through the interface. A
 * getter is added only if the class does not already declare a method with that name. The
 * interface is added in every case.
 */
package org.zeroturnaround.javarebel.integration.vaadin.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds the JrSpringViewDisplayRegistrationBean interface and its getters.
 */
public class SpringViewDisplayRegistrationBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
		// The added method bodies compile against fields named beanClass and beanName, so the
		// class must declare them, or CtNewMethod.make fails.
		cc.addInterface(pool.get(JrSpringViewDisplayRegistrationBean.class.getName()));
		if (!JavassistUtil.hasDeclaredMethod(cc, "getBeanClass")) {
			cc.addMethod(CtNewMethod.make("public Class getBeanClass() {"
					+ "  return beanClass;"
					+ "}", cc));
		}
		if (!JavassistUtil.hasDeclaredMethod(cc, "getBeanName")) {
			cc.addMethod(CtNewMethod.make("public String getBeanName() {"
					+ "  return beanName;"
					+ "}", cc));
		}
	}

}
