/*
 * Rewrites a Resin process-launching class with Javassist in three passes. First, unless the
 * "javeleon" setting is true and only while the pool cannot see ResinWatchdogManager, it prepends
 * a helper jar to the classpath returned by calculateClassPath. Next, it wraps ServerSocket.accept
 * in connectToChild with logging; for classes named ...WatchdogProcess it also brackets that
 * method with ResinOutputReader start/terminate and makes available() calls yield 0. Finally, it
 * passes the first argument of Boot.exec or ProcessBuilder.command calls in createProcess to
 * ResinArgsHelper.processArguments. The jar is built once and reused through a static field.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WatchdogProcessCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Goes between the jar path and the original classpath, for example ':' on Unix and ';' on
	 * Windows.
	 */
	private static final char CLASSPATH_SEPARATOR = File.pathSeparatorChar;
	/**
	 * Shared by every instance; it is filled on the first call to getPatchedJar and returned as is
	 * afterwards.
	 */
	private static File cachedJar;

	public void process(ClassPool cp, ClassLoader loader, final CtClass cc) throws Exception {
		// These imports let the injected source strings below use simple names such as Logger,
		// LoggerFactory, Socket and ResinArgsHelper; without them the snippets would not compile.
		cp.importPackage("java.io");
		cp.importPackage("java.net");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

		if (!ConfigurationFactory.getInstance().getBoolean("javeleon")) {
			if (!isWatchdogClasspathPatched(cp)) {
				File patchedClasspathJar = getPatchedJar(loader);
				patchServerClasspath(cc, patchedClasspathJar);
			}
		}

		processConnectToChild(cc);
		processCreateProcess(loader, cc);
	}

	/**
	 * If we can't find ResinWatchdogManager class, then classpath has not been patched and we can patch it. If, however,
	 * ResinWatchdogManager class is found, then we must skip patching.
	 */
	private boolean isWatchdogClasspathPatched(ClassPool cp) {
		// getOrNull gives null rather than throwing when the class is absent, so absence means
		// patching may go ahead.
		CtClass resinWdClass = cp.getOrNull("com.caucho.boot.ResinWatchdogManager");
		return resinWdClass != null;
	}

	private File getPatchedJar(ClassLoader loader) throws IOException {
		if (cachedJar == null) {
			cachedJar = ResinPatchHelper.createResinPatch(loader);
		}
		return cachedJar;
	}

	private void patchServerClasspath(CtClass cc, final File file) throws CannotCompileException, NotFoundException {
		CtMethod m = getClasspathDefiningMethod(cc);
		m.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// The replacement runs the original call and then prepends the jar; with jar
				// /tmp/p.jar and result "a.jar" on Unix, the caller gets "/tmp/p.jar:a.jar". The
				// path is escaped because it is placed inside a Java string literal.
				if (m.getMethodName().equals("calculateClassPath")) {
					StringBuffer body = new StringBuffer();
					body.append("{  String result = $proceed($$);");
					body.append("  Logger log = LoggerFactory.getInstance().productPrefix(\"Resin\");");
					body.append("  if (log.isEnabled())");
					body.append("    log.log(\"Resin original classpath: \" + result);");
					body.append("  result = \"");
					body.append(ResinArgsHelper.escape(file.getPath()));
					body.append(CLASSPATH_SEPARATOR);
					body.append("\" + result;");
					body.append("  if (log.isEnabled())");
					body.append("    log.log(\"Resin modified classpath: \" + result);");
					body.append("  $_ = result;");
					body.append("}");
					m.replace(body.toString());
				}
			}
		});
	}

	private CtMethod getClasspathDefiningMethod(CtClass cc) throws NotFoundException {
		try {
			// If buildEnv is absent it falls back to createProcess; if neither exists,
			// NotFoundException leaves process and the base class returns the unmodified bytes.
			return cc.getDeclaredMethod("buildEnv");
		} catch (NotFoundException e) {
			return cc.getDeclaredMethod("createProcess");
		}
	}

	private void processConnectToChild(final CtClass cc) throws CannotCompileException {
		final boolean isWatchdog = cc.getName().endsWith("WatchdogProcess");
		try {
			CtMethod m = cc.getDeclaredMethod("connectToChild");
			if (isWatchdog) {
				// $2 and $3 are the second and third parameters of connectToChild. Passing true to
				// insertAfter makes terminate run even when the method throws, so it always pairs
				// with start.
				m.insertBefore(ResinOutputReader.class.getName() + ".start($2, $3);");
				m.insertAfter(ResinOutputReader.class.getName() + ".terminate();", true);
			}
			m.instrument(new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					if ("java.net.ServerSocket".equals(m.getClassName()) && "accept".equals(m.getMethodName())) {
						StringBuffer body = new StringBuffer();
						body.append("{  Logger log = LoggerFactory.getInstance().productPrefix(\"Resin\");");
						body.append("  if (log.isEnabled())");
						body.append("    log.log(\"Listening for connections on port \" + $0.getLocalPort());");
						body.append("  Socket result = $proceed($$);");
						body.append("  $_ = result;");
						body.append("  if (log.isEnabled())");
						body.append("    log.log(\"Accepted connection \" + result + \" on port \" + $0.getLocalPort());");
						body.append("}");
						m.replace(body.toString());
					} else if (isWatchdog && "available".equals(m.getMethodName())) {
						m.replace("{  $_ = 0;}");
					}
				}
			});
		} catch (NotFoundException ignore) {
		}
	}

	private void processCreateProcess(ClassLoader loader, CtClass cc) throws Exception {
		// Unlike connectToChild, createProcess is required; a missing method throws out of
		// process.
		CtMethod m = cc.getDeclaredMethod("createProcess");
		m.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				String className = m.getClassName();
				String methodName = m.getMethodName();
				if ((className.equals("com.caucho.boot.Boot") && methodName.equals("exec")) || (className
						.equals("java.lang.ProcessBuilder") && methodName.equals("command"))) {
					// The helper receives the first argument before the original call proceeds
					// with the same arguments.
					m.replace("{  ResinArgsHelper.processArguments($1);  $_ = $proceed($$);}");
				}
			}
		});
	}
}
