/*
 * Makes Weld's common bean class implement JrCommonBean by adding setters that replace its
 * attributes object and its identifier in place. The identifier's field name and type depend on
 * which field the class declares.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bean.JrCommonBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CommonBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(JrCommonBean.class.getName()));

        CtField attributes = ctClass.getDeclaredField("attributes");

        boolean isWeld20 = isWeld20(ctClass);
        String idFieldName = isWeld20 ? "id" : "identifier";

        // The cast type is read from the declared type of attributes, so the setter compiles
        // against whatever attributes type this Weld version uses.
        ctClass.addMethod(CtNewMethod.make("public void jrUpdateAttributes(Object beanAttributes) {"
                + "  this.attributes = (" + attributes.getType().getName() + ") beanAttributes;"
                + "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public void jrUpdateId(Object identifier) {"
                + "    this." + idFieldName + " = (" + (isWeld20 ? "String" : "org.jboss.weld.serialization.spi.BeanIdentifier") + ") identifier;"
                + "}", ctClass));
    }

    /**
     * Returns true when the class declares a field named id; jrUpdateId then writes a String to
     * id, and otherwise writes a BeanIdentifier to identifier.
     */
    private boolean isWeld20(CtClass ctClass) {
        try {
            ctClass.getDeclaredField("id");
            // Weld 2.0
            return true;
        }
        catch(NotFoundException e) {
            return false;
        }
    }

}
