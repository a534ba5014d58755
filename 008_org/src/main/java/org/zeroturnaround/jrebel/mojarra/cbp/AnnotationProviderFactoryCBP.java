/*
 * Rewrites a Mojarra annotation provider factory so that createAnnotationProvider just returns
 * createDefaultProvider called with its own first argument, and logs instead when either method is
 * missing.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationProviderFactoryCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.net");
        cp.importPackage("com.sun.faces.config");
        cp.importPackage("org.zeroturnaround.javarebel");

        try {
            // A presence check only: if createDefaultProvider is absent, NotFoundException skips
            // the rewrite and the class stays unchanged.
            ctClass.getDeclaredMethod("createDefaultProvider");
            // setBody replaces the whole method body; $1 is the Javassist name for the method's
            // first parameter.
            ctClass.getDeclaredMethod("createAnnotationProvider").setBody("{" +
                    "  return createDefaultProvider($1);" +
                "}");
        } catch (NotFoundException e) {
            LOG.log("Could not enforce usage of JSF's default annotation provider: " + e.getMessage());
        }
    }
}
