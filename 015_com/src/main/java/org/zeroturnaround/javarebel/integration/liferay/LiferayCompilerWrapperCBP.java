/*
 * Rewrites the _getClassURL method of the processed class so that every read of the
 * WORK_DIR_OVERRIDE_ENABLED field inside it yields false, whatever the field holds.
 */
package org.zeroturnaround.javarebel.integration.liferay;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LiferayCompilerWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Javassist's getDeclaredMethod throws NotFoundException when _getClassURL is not
		// declared, so processing fails instead of skipping the class.
		CtMethod method = ctClass.getDeclaredMethod("_getClassURL");
		method.instrument(new ExprEditor() {
			public void edit(FieldAccess f) throws CannotCompileException {
				if (f.isReader() && "WORK_DIR_OVERRIDE_ENABLED".equals(f.getFieldName())) {
					f.replace("$_ = false;");
				}
			}
		});
	}

}
