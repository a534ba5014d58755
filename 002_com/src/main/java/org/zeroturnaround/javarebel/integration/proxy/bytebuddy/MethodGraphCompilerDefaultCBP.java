/*
 * Patches ByteBuddy's default method graph compiler. Inside compile, any get call that returns
 * null for a type whose erasure is BuilderContext's JRebel superclass is retried by scanning the
 * receiver's entries. The scan looks for a key whose erasure is java.lang.Object or that same
 * superclass, takes its value, and logs the substitution.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MethodGraphCompilerDefaultCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
		pool.importPackage("org.zeroturnaround.javarebel");
		// Derives ByteBuddy's base package from the processed class, so relocated copies also
		// work. For example, "net.bytebuddy.dynamic.scaffold" gives "net.bytebuddy." and then
		// "net.bytebuddy.description.type". The package must contain "dynamic.scaffold"; otherwise
		// lastIndexOf returns -1 and substring throws.
		String p = cc.getPackageName().substring(0, cc.getPackageName().lastIndexOf("dynamic.scaffold"));
		pool.importPackage(p + "description.type");
		pool.importPackage(BuilderContext.class.getName());

		// Static logger used by the code injected below.
		cc.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"ByteBuddy\");", cc));

		CtMethod m = cc.getDeclaredMethod("compile");
		m.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall mc) throws CannotCompileException {
				// Every call named get inside compile is rewritten, whatever its owner. The
				// receiver $0 must support entrySet(), and the loop stops at the first matching
				// key.
				if (mc.getMethodName().equals("get")) {
					mc.replace("$_ = $proceed($$);" +
							"if ($_ == null) {" +
							"  TypeDescription targetErasure = ((TypeDefinition) $1).asErasure();" +
							"  String targetErasureName = targetErasure.getName();" +
							"  String jrebelSuperClassName = BuilderContext.getJRebelSuperClass().getName();" +
							"  if (targetErasureName.equals(jrebelSuperClassName)) {" +
							"    java.util.Iterator it = $0.entrySet().iterator();" +
							"    while ($_ == null && it.hasNext()) {" +
							"      java.util.Map.Entry e = (java.util.Map.Entry) it.next();" +
							"      Object k = e.getKey();" +
							"      String keyErasureName = ((TypeDefinition) k).asErasure().getName();" +
							"      if (keyErasureName.equals(\"java.lang.Object\") || keyErasureName.equals(jrebelSuperClassName)) {" +
							"        $_ = e.getValue();" +
							"        jrLogger.info(\"MethodGraph.compile: replaced missing Object/JaveleonObject lookup for {} with snapshot entry {}\", $1, k);" +
							"      }" +
							"    }" +
							"  }" +
							"}");
				}
			}
		});
	}
}
