package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import com.sun.faces.config.TagLibraryUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Each configuration file named by a context parameter (for example a facelet taglib listed in
 * javax.faces.FACELETS_LIBRARIES) is registered with TagLibraryUtil under its context path, so
 * the tag sources it names resolve through the servlet context.
 */
public class BaseWebConfigResourceProviderCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        String methodName = "getContextURLForPath";
        try {
            // $1 is the servlet context, $2 the context path and $_ the URI (URL in JSF 2.0) found
            // for it.
            ctClass.getDeclaredMethod(methodName).insertAfter(
                "if ($_ != null) {" +
                "  " + TagLibraryUtil.class.getName() + ".register($1, $_, $2);" +
                "}");
        } catch (NotFoundException e) {
            LOG.log("Method '" + methodName + "' not found: " + e.getMessage());
        }
    }
}
