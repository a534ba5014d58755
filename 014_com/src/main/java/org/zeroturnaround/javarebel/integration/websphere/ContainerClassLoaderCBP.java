/*
 * Adds an integration check in front of a container loader's findResource(String) and
 * findResources(String). A replaced name is answered from the integration, and the multi-resource
 * result is wrapped in a CompositeEnumeration. A copy of the already patched findResource is added
 * as __findResource, and findBytes is rewired to call that copy. Missing methods throw out of
 * process.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ContainerClassLoaderCBP extends JavassistClassBytecodeProcessor {

	static Class stringClass;

	@Override
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        classPool.importPackage("org.zeroturnaround.javarebel");
        classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
        classPool.importPackage("com.ibm.wsspi.kernel.service.utils");

		// implement resource interception		
		CtMethod findResourceMethod = ctClass.getDeclaredMethod("findResource", classPool.get(new String[] { (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName() }));

		findResourceMethod.insertBefore("Integration integration = IntegrationFactory.getInstance();"+
		"if (integration.isResourceReplaced($0, $1))"+
		"  return integration.findResource($0, $1);");

		// The copy is taken after the prologue is inserted, so __findResource includes the
		// integration check; a subclass that overrides findResource does not override this new
		// name.
		CtMethod originalFindResourceOverride = CtNewMethod.copy(findResourceMethod, "__findResource", ctClass, null);
		ctClass.addMethod(originalFindResourceOverride);
		
		// register own implementation of findResources
		CtMethod findResourcesMethod = ctClass.getDeclaredMethod("findResources", classPool.get(new String[] { (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName() }));

		findResourcesMethod.insertBefore(
 			"Integration integration = IntegrationFactory.getInstance();"+
			"if (integration.isResourceReplaced($0, $1))"+
			"  return new CompositeEnumeration(integration.findResources($0, $1));"
		);

		// use our implementation of findResource in findBytes
		CtMethod findBytesMethod = ctClass.getDeclaredMethod("findBytes");

		findBytesMethod.instrument(
		    new ExprEditor() {
		      public void edit(MethodCall m) throws CannotCompileException {
		          if ("findResource".equals(m.getMethodName())) {
		              // Every call named findResource in findBytes, of any overload, is replaced
		              // by the copy, with the same arguments passed through $$.
		              m.replace("$_ = __findResource($$);");
		          }
		      }
		    }
		);
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
