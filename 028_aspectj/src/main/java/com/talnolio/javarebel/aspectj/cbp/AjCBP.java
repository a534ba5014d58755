package com.talnolio.javarebel.aspectj.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This is a hook that is used to catch a spot in org.aspectj.weaver.loadtime.Aj
 * where the aspects are actually woven in.
 * 
 */
public class AjCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtMethod preProcessMethod = ctClass.getDeclaredMethod("preProcess");
        // Before weaving, the weaver for this loader and context is looked up. When one exists,
        // fix is applied and the class being processed is removed by its dotted name, e.g. "a/b/C"
        // becomes "a.b.C".
        preProcessMethod.insertBefore(
              "{  org.aspectj.weaver.tools.WeavingAdaptor weavingAdaptor = org.aspectj.weaver.loadtime.Aj$WeaverContainer.getWeaver(loader, weavingContext);"
            + "  if (weavingAdaptor != null) {"
            + "    org.aspectj.weaver.tools.WeavingAdaptorUtil.fix(weavingAdaptor, loader);"
            + "    org.aspectj.weaver.tools.WeavingAdaptorUtil.removeClass(weavingAdaptor, className.replace('/', '.'));"
            + "  }"
            + "}");
        // Every error call inside preProcess is rewritten. It is skipped when the class of its
        // second argument is under com.talnolio.javarebel and proceeds unchanged otherwise.
        preProcessMethod.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("error".equals(m.getMethodName())) {
                    m.replace(
                            "{" 
                          + "  if (!$2.getClass().getName().startsWith(\"com.talnolio.javarebel\")) {"
                          + "    $proceed($$);"
                          + "  }"
                          + "}");
                }
            }
        });
    }
}
