/*
 * Rewrites DeployedModuleImpl.start so that a module is not closed after starting when its runtime
 * class path has reloadable sources, as reported by RebelXmlIntegrationFactory. The module is then
 * left open for beans added later.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;

public class DeployedModuleImplCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source name Logger, RebelXmlIntegrationFactory,
		// RebelSource and ArchiveImpl without package qualification.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.eclipse.jst.j2ee.commonarchivecore.internal.impl");
		ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\""+ WebspherePlugin.PRODUCT_PREFIX +"\");", ctClass));
		
		// Only CannotCompileException is caught here, and it is logged. Other exceptions, such as
		// a missing start method, propagate out of process.
		try {
		
		ctClass.getDeclaredMethod("start").instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// Keep the module open when it has rebel.xml class path sources
				if (m.getMethodName().equals("close")) {
					
					// Any call named close in start is matched. found becomes true when any class
					// path entry yields a non-empty source array. An exception during the check is
					// logged and leaves found as it was, so close still runs unless an earlier
					// entry already matched. For example, entries a.jar and classes, with sources
					// only for classes, skip the close.
					m.replace(
						"boolean found = false;" +
						"try {" +
						"  ArchiveImpl archive = (ArchiveImpl)this.moduleRef.getModuleFile();" +
						"  for (int a = 0; a < archive.getRuntimeClassPath().length; a++) {" +
						"    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new java.io.File(archive.getRuntimeClassPath()[a]));" +
						"    if (sources != null && sources.length > 0)" +
						"      found = true;" +
						"  }" +
						"} catch (Exception e) {" +
						"  if (jrLogger.isEnabled())" +
						"    jrLogger.log(\"Check problem in \"+getModuleName()+\" : \"+e.getMessage());"+
						"}"+
						"if (!found) " +
						"  $_ = $proceed($$);" +
						"else" +
						"  jrLogger.log(\"Do not close module \"+getModuleName()+\" we might get new beans\");");
				}
			}
		});

		} catch (CannotCompileException e) {
			// Log and continue without instrumenting DeployedModuleImpl
			LoggerFactory.getInstance().productPrefix(WebspherePlugin.PRODUCT_PREFIX).log("DeployedModuleImpl not processed by the WAS-EJB plugin");
		}
 
	}

}
