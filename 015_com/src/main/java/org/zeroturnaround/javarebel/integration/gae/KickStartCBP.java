/*
 * Rewrites the String[] constructor of the launcher so the list returned by
 * ProcessBuilder.command() is kept in an added local and handed to JavaForkUtil just before
 * start(). The static cleanup compares each java.class.path entry's absolute path with the agent
 * JAR's absolute path and writes the property back only if an entry was dropped.
 */
package org.zeroturnaround.javarebel.integration.gae;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;
import org.zeroturnaround.javarebel.integration.util.JavaForkUtil;

/**
 * Instruments the process launch of the DevAppServer subprocess.
 *
 * Before the subprocess is started, {@link JavaForkUtil#processArguments(java.util.List)} is called with its command.
 * After the command is read, {@link #removeRebelFromSystemClassPath()} is called.
 *
 */
public class KickStartCBP extends CacheAwareJavassistClassBytecodeProcessor {
	private static final String JAVA_CLASS_PATH = "java.class.path";

	public void process(final ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		CtConstructor constructor = ctClass.getDeclaredConstructor(classPool.get(new String[]{String[].class.getName()}));
		// The added local links the two rewritten calls: command() stores into it and start()
		// reads it, so the rewrite relies on command() being called before start() in the
		// constructor.
		constructor.addLocalVariable("args", classPool.get("java.util.List"));

		constructor.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("java.lang.ProcessBuilder".equals(m.getClassName())) {
					if ("command".equals(m.getMethodName())) {
						// $_ keeps the original return value, so the constructor still gets the
						// same list it asked for.
						m.replace("$_ = $proceed();args = $_;" + KickStartCBP.class.getName() + ".removeRebelFromSystemClassPath();");
					} else if ("start".equals(m.getMethodName())) {
						// ProcessBuilder.command() returns the builder's own list, so any in-place
						// change processArguments makes reaches the launched command.
						m.replace(JavaForkUtil.class.getName() + ".processArguments(args);" + "$_ = $proceed();");
					}
				}
			}
		});
	}

	/**
	 * Removes the JRebel JAR from the system classpath.
	 */
	public static void removeRebelFromSystemClassPath() {
		String systemClasspath = System.getProperty(JAVA_CLASS_PATH);

		// With the property unset there is nothing to clean, and nothing is logged.
		if (systemClasspath == null) {
			return;
		}

		String[] paths = systemClasspath.split(File.pathSeparator);

		String jrJarPath = AgentUtil.getRebelJarPath().getAbsolutePath();

		List<String> cleanedPathList = new ArrayList<String>(Arrays.asList(paths));

		for (Iterator<String> iterator = cleanedPathList.iterator(); iterator.hasNext();) {
			String p = iterator.next();
			File f = new File(p);
			// Comparing absolute forms lets relative and absolute spellings of the JAR match, and
			// every matching entry is removed, duplicates included. Example: with the JAR at
			// /opt/r.jar, "a.jar:/opt/r.jar" becomes "a.jar".
			if (jrJarPath.equals(f.getAbsolutePath())) {
				iterator.remove();
			}
		}

		// Equal sizes mean no entry matched, so the property is not rewritten and no log line is
		// written.
		if (cleanedPathList.size() == paths.length) {
			return; // we did not remove anything
		}

		String cleanedSystemClasspath = joinClassPath(cleanedPathList);
		System.setProperty(JAVA_CLASS_PATH, cleanedSystemClasspath);

		LoggerFactory.getInstance().log("Replaced system class path '" + systemClasspath + "' with '" + cleanedSystemClasspath + "'");
	}

	private static String joinClassPath(List<String> cleanedPathList) {
		StringBuilder sb = new StringBuilder();

		for (Iterator<String> iterator = cleanedPathList.iterator(); iterator.hasNext();) {
			String p = iterator.next();
			sb.append(p);

			// The separator goes only between entries, so there is no trailing separator, and an
			// empty list joins to an empty string.
			if (iterator.hasNext()) {
				sb.append(File.pathSeparator);
			}
		}

		return sb.toString();
	}
}
