package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import com.sun.faces.config.JrClassFile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the nested ClassFile scanner of Mojarra's annotation scanners a JrClassFile, so that
 * AnnotationScannerCBP can hand it to JrDirScanner. The scanner's own containsAnnotation method
 * implements the interface.
 */
public class ClassFileCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtMethod method;
        try {
            method = ctClass.getDeclaredMethod("containsAnnotation",
                cp.get(new String[] { "java.nio.channels.ReadableByteChannel" }));
        } catch (NotFoundException e) {
            LOG.log("Method 'containsAnnotation' not found in " + ctClass.getName());
            return;
        }
        // An interface method must be public.
        method.setModifiers(Modifier.setPublic(method.getModifiers()));
        ctClass.addInterface(cp.get(JrClassFile.class.getName()));
    }
}
