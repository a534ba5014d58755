/*
 * Rewrites each getRealPath call inside loadApplication. When the receiver is a
 * RebelServletContext, the path comes from ServletIntegrationFactory's getTransparentRealPath for
 * the same argument; any other receiver keeps the original call.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TomcatWebAppBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");

        // If loadApplication is missing, getDeclaredMethod throws NotFoundException, and process
        // lets it propagate.
        ctClass.getDeclaredMethod("loadApplication").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // The match is by method name only, so every getRealPath call in loadApplication
                // gets the check, whatever class declares it. $0 is the receiver and $1 the
                // requested path.
                if ("getRealPath".equals(m.getMethodName())) {
                    m.replace("{" +
                            "  if ($0 instanceof RebelServletContext) {" +
                            "    RebelServletContext sc = (RebelServletContext) $0;" +
                            "    $_ = ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, $1);" +
                            "  } else {" +
                            "    $_ = $proceed($$);" +
                            "  }" +
                            "}");
                }
            }
        });
    }
}
