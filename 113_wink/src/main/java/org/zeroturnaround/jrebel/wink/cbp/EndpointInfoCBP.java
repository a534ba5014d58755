/*
 * Rewrites the endpoint-info class so it implements JrEndpoint, gaining a settable JrScanner field
 * and a rescan() that hands the class's own providerAndPathClassNames to that scanner.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrEndpoint;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EndpointInfoCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The import lets the injected source name JrScanner without qualification.
        cp.importPackage("org.apache.wink.server.internal");
        ctClass.addInterface(cp.get(JrEndpoint.class.getName()));
        ctClass.addField(CtField.make("JrScanner jrScanner = null;", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void setScanner(JrScanner jrScanner) {" +
                        "  this.jrScanner = jrScanner;" +
                        "}",
                ctClass));
        // rescan() dereferences jrScanner directly, so setScanner must run first or the call
        // throws NullPointerException; the target class must declare providerAndPathClassNames for
        // this body to compile.
        ctClass.addMethod(CtNewMethod.make("public void rescan() {" +
                        "  jrScanner.rescan(providerAndPathClassNames);" +
                        "}",
                ctClass));
    }

}
