/*
 * Rewrites an agent class so premain registers an AspectJWeaverProcessor with the integration
 * factory instead of keeping a transformer. Static-initializer uses of s_transformer are stripped
 * first, then the field is removed, then premain's body is replaced.
 */
package com.talnolio.javarebel.java5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AgentPremainPatcher extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader appLoader, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");

        // Runs before the field is removed so the initializer no longer refers to it; the class
        // needs a static initializer here.
        ctClass.getClassInitializer().instrument(new RemoveTransformerFieldEditor(this));

		// remove s_transformer field
		ctClass.removeField(ctClass.getDeclaredField("s_transformer"));

		// override premain
		CtMethod method = ctClass.getDeclaredMethod("premain");
		// $2 is premain's second parameter; once s_instrumentation is set, later premain calls
		// return early and register nothing more.
		method.setBody("{ "+ // patch premain
                " if (s_instrumentation != null) return; "+
                " s_instrumentation = " + "$2;" +
				"  IntegrationFactory.getInstance().addIntegrationProcessor(" +
					"new "+AspectJWeaverProcessor.class.getName()+"(), false);"+
				"}");

	}

}
