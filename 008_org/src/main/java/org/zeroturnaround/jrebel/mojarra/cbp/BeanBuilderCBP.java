package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import com.sun.faces.mgbean.BeanRebuilder;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes Mojarra's BeanBuilder a BeanRebuilder: rebuild applies the builder's managed properties to
 * an existing bean, the step of build that follows creating the instance, so that
 * BeanManager.reinitializeBean can configure tracked beans again.
 */
public class BeanBuilderCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        try {
            ctClass.getDeclaredMethod("buildBean");
        } catch (NotFoundException e) {
            LOG.log("Method 'buildBean' not found, managed beans will not be reconfigured");
            return;
        }
        ctClass.addInterface(cp.get(BeanRebuilder.class.getName()));
        ctClass.addMethod(CtNewMethod.make(
            "public void rebuild(Object bean, com.sun.faces.spi.InjectionProvider injectionProvider, javax.faces.context.FacesContext context) {" +
            "  buildBean(bean, context);" +
            "}", ctClass));
    }
}
