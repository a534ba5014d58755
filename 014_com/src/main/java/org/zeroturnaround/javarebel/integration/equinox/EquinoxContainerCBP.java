package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxContainerCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool ctPool, ClassLoader loader, CtClass ctClass) throws Exception {
		try {
			// Names starting with com.talnolio or org.zeroturnaround are always reported as
			// boot-delegated, ahead of the container's own rules. A null name falls through.
			CtMethod ctMethod = ctClass.getDeclaredMethod("isBootDelegationPackage");
			ctMethod.insertBefore("" +
					"if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) {" +
					"  return true;" +
					"}");
		}
		catch (NotFoundException e) {
			// A missing method is only logged, and the class is left unchanged.
			LoggerFactory.getLogger("Equinox").info("isBootDelegationPackage not found in "+ctClass.getName());
		}
	}

}
