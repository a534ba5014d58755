/*
 * Patches a watchdog class so the class path string returned by calculateClassPath starts with a
 * generated patch location. It tries the (ArrayList, Path) signature, then the Path-only one; when
 * neither exists, the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.File;
import java.util.ArrayList;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResinWatchdogManagerCBP extends JavassistClassBytecodeProcessor {
	private static final char CLASSPATH_SEPARATOR = File.pathSeparatorChar;

	public void process(ClassPool cp, ClassLoader loader, CtClass ct) throws Exception {
		cp.importPackage("java.io");
		cp.importPackage("java.net");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

		CtMethod m = null;

		try {
			m = ct.getDeclaredMethod("calculateClassPath", cp.get(new String[]{ArrayList.class.getName(), "com.caucho.vfs.Path"}));
		} catch (NotFoundException e) {}

		if (m == null) {
			try {
				m = ct.getDeclaredMethod("calculateClassPath", cp.get(new String[]{"com.caucho.vfs.Path"}));
			} catch (NotFoundException e) {}
		}

		if (m != null) {
			// The patch is created only when a matching method was found, using the loader being
			// processed.
			final File resinPatch = ResinPatchHelper.createResinPatch(loader);

			// Prepends the escaped patch path and this host's path separator to the original
			// result, logging both values when enabled; with ':' as separator, "a.jar:b.jar"
			// becomes "<patch>:a.jar:b.jar".
			m.insertAfter("{" +
				"  String result = $_;" +
				"  Logger log = LoggerFactory.getInstance().productPrefix(\"Resin\");" +
				"  if (log.isEnabled())" +
				"    log.log(\"Resin original classpath: \" + result);" +
				"  result = \"" + ResinArgsHelper.escape(resinPatch.getPath()) + CLASSPATH_SEPARATOR + "\" + result;" +
				"  if (log.isEnabled())" +
				"    log.log(\"Resin modified classpath: \" + result);" +
				"  $_ = result;" +
				"}");
		}
	}
}
