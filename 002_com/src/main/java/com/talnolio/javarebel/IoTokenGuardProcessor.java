/*
 * Prepends a null-token early exit to eight I/O hook methods of the processed class, four for
 * files and four for sockets; each must be declared there or getDeclaredMethod throws
 * NotFoundException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * <p>Makes the file and socket I/O hooks return early while their tokens are {@code null}.</p>
 */
public class IoTokenGuardProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
		CtMethod ctMethod = ctClass.getDeclaredMethod("fileReadBegin");
		// Begin hooks return a value, so their guard returns null; End hooks are void and use a
		// bare return.
		ctMethod.insertBefore("if (fileReadToken == null)  return null;");
		ctMethod = ctClass.getDeclaredMethod("fileReadEnd");
		// The end hook reads the token again, so it exits whenever the token is null at that
		// moment, whatever the begin hook saw.
		ctMethod.insertBefore("if (fileReadToken == null)  return;");
		ctMethod = ctClass.getDeclaredMethod("fileWriteBegin");
		ctMethod.insertBefore("if (fileWriteToken == null)  return null;");
		ctMethod = ctClass.getDeclaredMethod("fileWriteEnd");
		ctMethod.insertBefore("if (fileWriteToken == null)  return;");
		
		ctMethod = ctClass.getDeclaredMethod("socketReadBegin");
		ctMethod.insertBefore("if (fileReadToken == null)  return null;");
		ctMethod = ctClass.getDeclaredMethod("socketReadEnd");
		ctMethod.insertBefore("if (fileReadToken == null)  return;");
		ctMethod = ctClass.getDeclaredMethod("socketWriteBegin");
		ctMethod.insertBefore("if (fileReadToken == null)  return null;");
		ctMethod = ctClass.getDeclaredMethod("socketWriteEnd");
		ctMethod.insertBefore("if (fileReadToken == null)  return;");
	}
}
