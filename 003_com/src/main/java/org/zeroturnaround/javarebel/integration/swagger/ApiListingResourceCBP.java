/*
 * Patches a Swagger listing resource class so that its cached listing can be rebuilt. It adds a
 * static jrCel field and an invalidateCache method that clears the class's initialized flag.
 * Request entry points are then made to call invalidateCache first whenever jrCel.getAndReset()
 * returns true.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ApiListingResourceCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Classes that extend BaseApiListingResource are left unchanged.
		if ("io.swagger.jaxrs.listing.BaseApiListingResource".equals(ctClass.getSuperclass().getName())) {
			return;
		}

		// These imports let short names in the source strings below, such as
		// ApiListingResourceCEL, resolve when Javassist compiles them.
		cp.importPackage("java.lang.ref");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.swagger");
		
		ctClass.addField(CtField.make("private static ApiListingResourceCEL jrCel = new ApiListingResourceCEL();", ctClass));

		if (!JavassistUtil.hasDeclaredMethod(ctClass, "invalidateCache")) {
			// The added body assigns a field named initialized, so the class must declare one or
			// compiling the method fails.
			ctClass.addMethod(CtNewMethod.make(
				"private void invalidateCache() {" +
				"  initialized = false;" +
				"}", ctClass));
		}
		if (JavassistUtil.hasDeclaredMethod(ctClass, "process")) {
			// Only one method named process is patched, at its start.
			ctClass.getDeclaredMethod("process").insertBefore("if (jrCel.getAndReset()) invalidateCache();");
		} else { // no process() method: check every method returning a Response
			String code = "if (jrCel.getAndReset()) invalidateCache();";
			
			CtMethod[] methods = ctClass.getDeclaredMethods();
			CtClass responseType = cp.get("javax.ws.rs.core.Response");
			
			for (int i = 0; i < methods.length; i++) {
				// Return types are compared by reference against the CtClass taken from this pool.
				if (methods[i].getReturnType() == responseType)
					methods[i].insertBefore(code);
			}
		}
	}
}
