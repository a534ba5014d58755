/*
 * Wraps each declared method whose name starts with get. Its body is copied into a new method
 * whose name adds a two-underscore prefix, and the original body is replaced by a call to that
 * copy. After boot, the call is bracketed by RebelGuard.enter and exit; before boot, it goes
 * straight through.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.util.RebelGuard;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GetterWrapProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // Read once before the loop. The added copies start with two underscores, so they never
        // match the get prefix.
        CtMethod[] methods = ctClass.getDeclaredMethods();

        for (CtMethod method : methods) {
            if (method.getName().startsWith("get")) {
                // The copy must be added before setBody, so that it keeps the original code and
                // the new body has a method to call. A null map leaves class references in the
                // copy as they are.
                ctClass.addMethod(CtNewMethod.copy(method, "__" + method.getName(), ctClass, null));

                // Before boot, the copy is called directly. After boot, the call is bracketed by
                // RebelGuard enter/exit, with exit in finally so an exception cannot leave
                // the depth raised.
                method.setBody("{" +
                        "  if (!" + VmBooted.class.getName() + ".booted)" +
                        "    return __" + method.getName() + "($$);" +

                        "  " + RebelGuard.class.getName() + ".enter();" +
                        "  try {" +
                        "    return __" + method.getName() + "($$);" +

                        "  } finally {" +
                        "    " + RebelGuard.class.getName() + ".exit();" +
                        "  }" +
                        "}");
            }
        }
    }
}
