package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrInitFacesContext;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes Mojarra's InitFacesContext a JrInitFacesContext, so the context that FacesConfigReloader
 * creates for a reload becomes the current FacesContext of the reloading thread.
 */
public class InitFacesContextCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(JrInitFacesContext.class.getName()));

        // Newer versions also record the context per thread in callSetCurrentInstance.
        String body;
        try {
            ctClass.getDeclaredMethod("callSetCurrentInstance");
            body = "callSetCurrentInstance();";
        } catch (NotFoundException e) {
            body = "setCurrentInstance(this);";
        }
        ctClass.addMethod(CtNewMethod.make("public void setToCurrentInstance() {" + body + "}", ctClass));
    }
}
