/*
 * Rewrites the JAXB context implementation so that each public instance call first asks a reloader
 * whether the context must be rebuilt. Every constructor records its arguments, and jrNewInstance
 * later picks a constructor by argument count and replays those arguments to build a fresh copy.
 * The class also implements JrContext, which exposes the bean-info map's key set.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.jaxb.endorsed.reload.JaxbContextReloader;
import org.zeroturnaround.jrebel.jaxb.endorsed.reload.JrContext;

/**
 * CBP for JAXBContextImpl class.
 */
public class JAXBContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util.Set");
		cp.importPackage(VersionStats.class.getName());
		// Field initializers run after the superclass constructor, so a guarded method called
		// during that constructor sees __reloader as null; the null test in addReloadCheck allows
		// for this.
		ctClass.addField(
				CtField.make(
						"private final " + JaxbContextReloader.class.getName() + " __reloader = " + JaxbContextReloader.class.getName() + ".create(this);", ctClass));
		ctClass.addField(
				CtField.make("private Object[] jrConstructorArgs;", ctClass));

		CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"metro-jaxb\", getClass());");

		Set<String> existingMethods = new HashSet<String>();
		// Name plus signature keeps overloads apart, so inherited methods already overridden here
		// are not delegated again.
		for(CtMethod m : ctClass.getDeclaredMethods()) {
			if(Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
				addReloadCheck(m);
				existingMethods.add(m.getName() + m.getSignature());
			}
		}

		// Walking up to Object, each inherited public, non-static, non-final method that has no
		// key yet gets a guarded delegator. The nearest superclass's version wins because its key
		// is recorded first.
		CtClass c = ctClass.getSuperclass();
		while(c != null && !Object.class.getName().equals(c.getName())) {
			for(CtMethod m : c.getDeclaredMethods()) {
				int modifiers = m.getModifiers();
				if(Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
					String key = m.getName() + m.getSignature();
					if(!existingMethods.contains(key)) {
						CtMethod delegate = CtNewMethod.delegator(m, ctClass);
						addReloadCheck(delegate);
						ctClass.addMethod(delegate);
						existingMethods.add(key);
					}
				}
			}
			c = c.getSuperclass();
		}

		// This array is taken before jrNewInstance is added and serves both the argument capture
		// and the dispatch below.
		CtConstructor[] constructors = ctClass.getDeclaredConstructors();
		for(CtConstructor ct : constructors) {
			// $args is the constructor's arguments boxed into an Object[], stored after the body
			// completes.
			ct.insertAfter("jrConstructorArgs = $args;");
		}

		ctClass.addInterface(cp.get(JrContext.class.getName()));
		ctClass.addMethod(CtNewMethod.make(
						"public Set jrGetBeanClasses() {"
						+ "  return beanInfoMap.keySet();"
						+ "} ", ctClass));

		// For example, constructors with one and two parameters give "if (jrConstructorArgs.length
		// == 1) { return new X((T)jrConstructorArgs[0]); } else if (jrConstructorArgs.length == 2)
		// {...}". Dispatch is by count only, so of two constructors with equal counts the first
		// listed always wins.
		String body = "";
		for(CtConstructor ct : constructors) {
			CtClass[] paramTypes = ct.getParameterTypes();
			if(body.length() > 0) {
				body += " else ";
			}
			body += "if (jrConstructorArgs.length == " + ct.getParameterTypes().length + ") {";
			body += "  return new " + ctClass.getName() + "(";
			for(int i = 0; i < paramTypes.length; i++) {
				body += "    " + createConstructorParameterExpression(paramTypes, i);
				if(i < paramTypes.length - 1) {
					body += ", ";
				}
			}
			body += "  );";
			body += "}";
		}
		// When no branch matches, the generated method throws IllegalArgumentException naming the
		// argument count and the class.
		ctClass.addMethod(CtNewMethod.make(
						"public " + JrContext.class.getName() + " jrNewInstance() throws Exception {"
						+ "  " + body + ""
						+ "  throw new IllegalArgumentException(\"Constructor with \" + jrConstructorArgs.length + \" args not found in " + ctClass.getSimpleName() + "\");"
						+ "} ",
						ctClass));
	}

	/**
	 * Boolean and int parameters are unboxed from their wrappers; any other type is cast to its
	 * declared name.
	 */
	private static String createConstructorParameterExpression(CtClass[] paramTypes, int i) {
		if(paramTypes[i].isPrimitive()) {
			if(CtClass.booleanType == paramTypes[i]) {
				return "((Boolean)jrConstructorArgs[" + i + "]).booleanValue()";
			} else if(CtClass.intType == paramTypes[i]) {
				return "((Integer)jrConstructorArgs[" + i + "]).intValue()";
			}
		}
		return "(" + paramTypes[i].getName() + ")jrConstructorArgs[" + i + "]";
	}

	private void addReloadCheck(CtMethod m) throws CannotCompileException {
		// The check runs before the original body, so a pending reload is handled before the
		// method does any work.
		m.insertBefore("if (__reloader != null)  __reloader.checkAndReload();");
	}
}
