/*
 * Instruments the target class's createContext method so each construction of a class whose name
 * ends in JAXBContextImpl is replaced by a JaxbContextProxy.createProxy call with the same
 * arguments. The method is found by trying three parameter lists in turn. If none is declared, an
 * info message is logged and the class is left unchanged. Every parameter type in every list must
 * resolve in the ClassPool, or process fails with NotFoundException.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.cbp;

import java.util.Collection;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JAXBContextFactoryCBP extends JavassistClassBytecodeProcessor {

    static final Logger log = LoggerFactory.getLogger("JAXB");

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.jrebel.jaxb.endorsed.proxy");
        cp.importPackage("com.sun.xml.bind.v2.runtime");
        CtMethod method = getCreateContextMethod(cp, ctClass);
        if (method == null) {
            log.info("Not patching JAXBContextFactory");
            return;
        }
        method.instrument(new ExprEditor() {
            public void edit(NewExpr e) throws CannotCompileException {
                // The match is by name suffix, so the package is not checked; $_ receives the
                // proxy result and $args forwards the original constructor arguments.
                if (e.getClassName().endsWith("JAXBContextImpl")) {
                    log.trace("Instrumenting!");
                    e.replace("$_ = JaxbContextProxy.createProxy($args);");
                }
            }
        });
    }

    /**
     * The loop does not stop at a match, so when several signatures exist the last one matched
     * wins; null is returned only when none is declared.
     */
    private CtMethod getCreateContextMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
        CtClass[][] sigs = getCtxCreatorSignatures(cp);
        CtMethod method = null;
        for (CtClass[] sig: sigs) {
            try {
                method = ctClass.getDeclaredMethod("createContext", sig);
                log.info("createContext args length: {}", sig.length);
            } catch (NotFoundException e) {
                // signature not present, try the next one
            }
        }
        return method;
    }

    /**
     * cp.get fails for the whole array if any name, such as RuntimeAnnotationReader, is absent,
     * which aborts the lookup instead of skipping just that signature.
     */
    private CtClass[][] getCtxCreatorSignatures(ClassPool cp) throws NotFoundException {
        CtClass[] sig1 = cp.get(new String[]{
            Class[].class.getName(),
            Collection.class.getName(),
            String.class.getName(),
            boolean.class.getName()
        });
        CtClass[] sig2 = cp.get(new String[]{
            Class[].class.getName(),
            Collection.class.getName(),
            Map.class.getName(),
            String.class.getName(),
            boolean.class.getName(),
            "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader"
        });
        // The lists have 4, 6 and 8 parameters; sig3 is sig2 with two trailing booleans.
        CtClass[] sig3 = cp.get(new String[]{
            Class[].class.getName(),
            Collection.class.getName(),
            Map.class.getName(),
            String.class.getName(),
            boolean.class.getName(),
            "com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader",
            boolean.class.getName(),
            boolean.class.getName()
        });
        return new CtClass[][] {
                sig1,
                sig2,
                sig3
        };
    }
}
