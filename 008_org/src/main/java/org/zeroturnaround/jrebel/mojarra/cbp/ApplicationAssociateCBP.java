/*
 * Makes Mojarra's ApplicationAssociate implement JrApplicationAssociate by adding a reloader field
 * with getter and setter, plus a clearState(FacesContext) method. That body is built from
 * fragments chosen by probing which fields and methods this Mojarra version declares, then
 * compiled once at the end. The probe helpers each test one declared field and log when it is
 * absent. For example, a class with requestServiced but none of the other probed members gets just
 * "requestServiced = false;".
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.config.FacesConfigReloader;
import com.sun.faces.facelets.impl.JrFaceletFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationAssociateCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Lets the generated source name FacesContext, FacesConfigReloader and WebConfiguration
        // without package qualifiers.
        cp.importPackage("javax.faces.context");
        cp.importPackage("com.sun.faces.config");

        ctClass.addInterface(cp.get(JrApplicationAssociate.class.getName()));

        // Added without an initializer, so getFacesConfigReloader returns null until
        // setFacesConfigReloader is called.
        ctClass.addField(new CtField(cp.get(FacesConfigReloader.class.getName()),
                "reloader", ctClass));

        ctClass.addMethod(CtNewMethod.make("public FacesConfigReloader getFacesConfigReloader() {" +
                "  return reloader;" +
            "}", ctClass));

        ctClass.addMethod(CtNewMethod.make("public void setFacesConfigReloader(FacesConfigReloader fr) {" +
                "  reloader = fr;" +
            "}", ctClass));

        boolean isJsf2 = isJsf2(ctClass);
        boolean hasRequestServicedField = hasRequestServicedField(ctClass);
        boolean hasResponseRenderedField = hasResponseRenderedField(ctClass);

        // Starts empty; if no probe succeeds, clearState compiles with an empty body and does
        // nothing.
        String methodBody = "";
        if (hasRequestServicedField) {
            methodBody += "requestServiced = false;";
        }

        if (hasResponseRenderedField) {
            methodBody += "responseRendered = false;";
        }

        String fieldName = "managedBeanFactoriesMap";
        try {
            // Only managedBeanFactoriesMap is probed; caseListMap and wildcardMatchList are
            // cleared under the same condition.
            ctClass.getDeclaredField(fieldName);
            methodBody += "managedBeanFactoriesMap.clear(); ";
            methodBody += "caseListMap.clear(); ";
            methodBody += "wildcardMatchList.clear(); ";
        } catch (NotFoundException e) {
            LOG.trace("Field '" + fieldName + "' not found");
        }

        if (isJsf2) {
            // reset Faces navigation if JSF2
            methodBody += "" +
                "  navigationMap.clear();" +
                "  WebConfiguration webConfig = WebConfiguration.getInstance(context.getExternalContext());" +
                "  if (!(webConfig.isOptionEnabled(WebConfiguration$BooleanWebContextInitParameter.DisableFaceletJSFViewHandler))) {";

            // Picks the createCompiler call by parameter count: two parameters get the application
            // map and WebConfiguration, otherwise only WebConfiguration. This lookup is outside
            // any try, so a NotFoundException here leaves process.
            if (ctClass.getDeclaredMethod("createCompiler").getParameterTypes().length == 2) {
                methodBody += "    this.compiler = createCompiler(FacesContext.getCurrentInstance().getExternalContext().getApplicationMap(), webConfig);";
            } else {
                methodBody += "    this.compiler = createCompiler(webConfig);";
            }
            // The new compiler is pushed into the facelet factory only when that factory
            // implements JrFaceletFactory.
            methodBody += "" +
                "    if (this.faceletFactory instanceof " + JrFaceletFactory.class.getName() + ") {" +
                "      (( " + JrFaceletFactory.class.getName() + ")this.faceletFactory).setCompiler(this.compiler);" +
                "    }" +
                "  }";
        }

        // Compiled once from all assembled fragments; the context parameter is read only by the
        // JSF 2 fragment.
        ctClass.addMethod(CtNewMethod.make("public void clearState(FacesContext context) {" + methodBody + "}", ctClass));
    }

    private boolean hasResponseRenderedField(CtClass ctClass) {
        // Not every version has the responseRendered field, so the reset is added conditionally
        String fieldName = "responseRendered";
        try {
            ctClass.getDeclaredField(fieldName);
            return true;
        } catch (NotFoundException e) {
            LOG.log("ApplicationAssociate does not have '" + fieldName + "' field");
            return false;
        }
    }

    private boolean hasRequestServicedField(CtClass ctClass) {
        // Not every version has the requestServiced field, so the reset is added conditionally
        String fieldName = "requestServiced";
        try {
            ctClass.getDeclaredField(fieldName);
            return true;
        } catch (NotFoundException e) {
            LOG.log("ApplicationAssociate does not have '" + fieldName + "' field");
            return false;
        }
    }

    /**
     * Presence of a declared compiler field is the only thing used to tell JSF 2 from 1.2.
     */
    private boolean isJsf2(CtClass ctClass) {
        String fieldName = "compiler";
        try {
            ctClass.getDeclaredField(fieldName);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Field '" + fieldName + "' is present so JSF version is 2.0 or newer");
            }
            return true;
        } catch (NotFoundException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Field '" + fieldName + "' is not present so JSF version is 1.2");
            }
            return false;
        }
    }
}
