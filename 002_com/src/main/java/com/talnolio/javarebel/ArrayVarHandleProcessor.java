/*
 * Instruments an array handle class in one of two ways. If the class declares populateMHs, only
 * the getComponentType and methodType calls in that method are rewritten, by
 * MethodHandleTypeEditor. Otherwise, storeCheck gets a prologue that converts the stored value to
 * the array's current component type. In that case, each static method whose first parameter is a
 * VarHandle also gets a jrArray local, plus a jrIndex local when it has five parameters, and
 * ArrayVarHandleCastEditor's inserted code then uses them.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ValueConverter;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ArrayVarHandleProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The injected snippets, such as those from MethodHandleTypeEditor, name ReloaderFactory
        // without its package.
        classPool.importPackage("org.zeroturnaround.javarebel");

        if (JavassistUtil.hasDeclaredMethod(ctClass, "populateMHs")) {
            patchPopulateMHs(ctClass);
        } else {
            LoggerFactory.getLogger("ArrayVarHandle").info("No populateMHs in " + ctClass.getName() + ", patching as OpenJDK 28+ ArrayVarHandle");
            patchArrayVarHandle(classPool, ctClass);
        }
    }

    private static void patchPopulateMHs(CtClass ctClass) throws Exception{
        CtMethod method = ctClass.getDeclaredMethod("populateMHs");
        method.instrument(new MethodHandleTypeEditor());
    }

    /**
     * Patches the ArrayVarHandle implementation that has no populateMHs (OpenJDK 28+).
     * Requires a separate handling how it collects the array information
     */
    private static void patchArrayVarHandle(ClassPool classPool, CtClass ctClass) throws Exception {
        classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
        CtMethod[] methods = ctClass.getDeclaredMethods();

        for(CtMethod method: methods) {
            CtClass[] types = method.getParameterTypes();

            if ("storeCheck".equals(method.getName())) {

                // Runs only after a reload, and only when the array and the value are both
                // non-null. The value is converted to the array's component type. If the handle's
                // arrayType is exactly the array's class, the cast value is returned at once;
                // otherwise reflectiveTypeCheck decides. Before a reload, or when either is null,
                // the original body runs.
                method.insertBefore( "if (!" + ReloadState.class.getName()+".beforeReload() && $2 != null && $3 != null) {" +
                        "  Class jrCurrentType = $2.getClass().getComponentType();" +
                        "  $3 = " + ValueConverter.class.getName() + ".convertArgument($3, jrCurrentType);" +
                        "  if ($1.arrayType == $2.getClass()) {" +
                        "    return jrCurrentType.cast($3);" +
                        "  }" +
                        "  return reflectiveTypeCheck($2, $3);" +
                        "}");

            } else if(Modifier.isStatic(method.getModifiers())
                    && types.length >= 3
                    && "java.lang.invoke.VarHandle".equals(types[0].getName())) {

                // Example: a five-parameter method counts as indexed and copies $3 into jrIndex. A
                // three- or four-parameter method gets no jrIndex, so the editor rewrites only its
                // first cast.
                boolean hasIndex = types.length == 5;
                // Declared before instrument runs because the replacement code assigns jrArray by
                // name.
                method.addLocalVariable("jrArray", classPool.get(Object[].class.getName()));

                if(hasIndex) {
                    method.addLocalVariable("jrIndex", CtClass.intType);
                    // Copied at entry so that the rewritten casts later in the method can read the
                    // index through a fixed local name.
                    method.insertBefore("jrIndex = $3;");
                }
                method.instrument(new ArrayVarHandleCastEditor(hasIndex));
            }
        }

    }
}
