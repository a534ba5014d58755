/*
 * Rewrites the JAX-RS web module info builder class as it loads, so that a built module can later
 * be scanned again for provider and path class names. The class gains the JrScanner interface,
 * weak references to a deployed module and its module info, and a constructor that fills them. A
 * copy of build, named jrRescan, takes an extra Set and is edited to only add class names to it.
 * The end of build creates one such instance and gives it to every endpoint, and rescan(Set) later
 * calls jrRescan on the held objects.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import java.util.Set;

import org.apache.wink.server.internal.JrScanner;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JaxRsWebModuleInfoBuilderCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// These imports let the source strings below use short names such as WeakReference,
		// ReflectionUtil and JaxRsModuleInfo.
		cp.importPackage("java.util");
		cp.importPackage("java.lang.ref");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.apache.wink.server.internal");
		cp.importPackage("com.ibm.ws.jaxrs20.metadata.builder");
		cp.importPackage("com.ibm.ws.jaxrs20.metadata");

		ctClass.addInterface(cp.get(JrScanner.class.getName()));
		ctClass.addField(CtField.make(
			"private static final Logger jrLogger = LoggerFactory.getLogger(\"Apache-Wink\");",
			ctClass));
		// Weak references do not keep their targets reachable, so rescan may pass null once the
		// module or info has been collected.
		ctClass.addField(CtField.make("private WeakReference dm = null;",ctClass));
		ctClass.addField(CtField.make("private WeakReference jaxRsModuleInfo = null;",ctClass));
		
		ctClass.addConstructor(CtNewConstructor.make(
			"private JaxRsWebModuleInfoBuilder(Object dm, Object jaxRsModuleInfo) {" +
			"  super(JaxRsModuleType.WEB);" +
			"  this.dm = new WeakReference(dm);" +
			"  this.jaxRsModuleInfo = new WeakReference(jaxRsModuleInfo);" +
			"}"
				,ctClass));
		
		CtMethod build = ctClass.getDeclaredMethod("build");
		// The copy keeps build's two parameters, and the added Set becomes $3, which the first
		// statement stores in a local that the edits below use.
		CtMethod rescan = CtNewMethod.copy(build, "jrRescan", ctClass, null);
		rescan.addParameter(cp.get(Set.class.getName()));
		rescan.addLocalVariable("jrAllProviderAndPathClassNames", cp.get(Set.class.getName()));
		rescan.insertBefore("jrAllProviderAndPathClassNames = $3;");
		
		// Reduce the copied build method to a rescan that only collects class names
		rescan.instrument(new ExprEditor() {
			// The counters track call order in the copied body: the first add returns false
			// without adding, and each later add goes into the set.
			int addCount = 0;
			int hasNextCount = 0;
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if("add".equals(m.getMethodName())){
					if(addCount == 0){
						m.replace("$_ = false;");
					} else {
						m.replace("jrLogger.info(\"Adding class to list '{}'\", $1);" +
								  "$_ = jrAllProviderAndPathClassNames.add($1);");
					}
					addCount++;
				} else if("getMetaData".equals(m.getMethodName()) || "getConfiguration".equals(m.getMethodName()) || "getServletInfos".equals(m.getMethodName())){
					m.replace("$_ = null;");
				} else if ("isDebugEnabled".equals(m.getMethodName())){
					m.replace("$_ = false;");
				} else if("hasNext".equals(m.getMethodName())){
					// Only the first hasNext keeps running, so only the loop it guards iterates.
					if(hasNextCount != 0){
						m.replace("$_ = false;");
					}
					hasNextCount++;
				} else if("getScannedClasses".equals(m.getMethodName())){
					// Clearing classNames and resetting scanned to false makes the scanner scan
					// again instead of returning its earlier result.
					m.replace("ReflectionUtil.setFieldValue($0, \"classNames\", null);ReflectionUtil.setFieldValue($0, \"scanned\", Boolean.FALSE);$_ = $proceed($$);");
				} else if("getClassInfo".equals(m.getMethodName())){
					m.replace("$_ = $proceed($$);");
				}
			}
		});
		
		// The method is added only after instrumenting, so the class gets the edited body.
		ctClass.addMethod(rescan);
		// The code runs after build returns and wraps its two arguments, so every endpoint in $2's
		// endpoint map, cast to JrEndpoint, shares one scanner.
		build.insertAfter(
				"JrScanner scan = new JaxRsWebModuleInfoBuilder($1, $2);"+
						"for (Iterator it = $2.getEndpointInfoMap().values().iterator();it.hasNext();){"+
						"  JrEndpoint target = (JrEndpoint)it.next();"+
						"  target.setScanner(scan);"+
						"}");
		ctClass.addMethod(CtNewMethod.make(
			"public void rescan(Set s) {" +
			"  jrRescan((com.ibm.ws.runtime.deploy.DeployedModule)dm.get(), (JaxRsModuleInfo)jaxRsModuleInfo.get(), s);" +
			"}",ctClass)
		);
	}

}
