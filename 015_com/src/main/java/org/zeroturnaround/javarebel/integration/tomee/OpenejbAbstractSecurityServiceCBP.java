/*
 * Patches isCallerAuthorized so that a false result becomes true. Before the result changes, the
 * method argument is logged when the OpenEJB-prefixed logger is enabled.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class OpenejbAbstractSecurityServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");

        CtMethod cm = ctClass.getDeclaredMethod("isCallerAuthorized");
        // The true flag makes this code run as a finally block, so it also runs when the method
        // throws; in that mode Javassist forbids access to local variables.
        cm.insertAfter("{" +
                "  if (!$_) {" +
                "    Logger log = LoggerFactory.getInstance().productPrefix(\"OpenEJB\");" +
                "    if (log.isEnabled()) {" +
                "      log.log(\"Allowing access to method [\" + $1 + \"] maybe this is a new method.\");" +
                "    }" +
                "    $_ = true;" +
                "  }" +
                "}", true);
    }
}
