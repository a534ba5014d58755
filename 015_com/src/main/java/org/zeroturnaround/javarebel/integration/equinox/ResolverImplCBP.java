/*
 * Rewrites each method the processed class declares, so that a List remove call made after a read
 * of the unresolvedBundles field works on a copy of the list. The copy's contents are then written
 * back into the list. Each method gets its own editor, which sees field reads and calls in
 * bytecode order. A read of that field arms a flag, and the next remove on a List subtype uses it
 * up.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResolverImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, final CtClass cc) 
      throws Exception {

    // Lets the injected snippet name LinkedList without its package.
    pool.importPackage("java.util");

    final CtClass listClass = pool.get(List.class.getName());
    CtMethod[] methods = cc.getDeclaredMethods();

    for (int i = 0; i < methods.length; i++) {
      methods[i].instrument(new ExprEditor() {

        // Set to a non-null value once the field has been read in this method. It is cleared after
        // one remove is rewritten, so a second remove is rewritten only after another read.
        String field = null;

        @Override
        public void edit(FieldAccess access) throws CannotCompileException {
          if (access.isReader() && "unresolvedBundles".equals(access.getFieldName())) {
            field = access.getFieldName();
          }
        }

        @Override
        public void edit(MethodCall call) throws CannotCompileException {
          try {
            if (field != null
              && "remove".equals(call.getMethodName())
              && call.getMethod().getDeclaringClass().subtypeOf(listClass)) {
              // For list [a, b, c] and remove(b), indexOf gives 1 and the copy becomes [a, c]; the
              // original is cleared and refilled with [a, c]. When the element is absent (index
              // -1), the original call runs unchanged.
              call.replace(
                    "{"
                  + "  int i = $0.indexOf($1);"
                  + "  if (i != -1) {"
                  + "    LinkedList n = new LinkedList($0);"
                  + "    $_ = n.remove($1);"
                  + "    $0.clear();"
                  + "    $0.addAll(n);"
                  + "  } else {"
                  + "    $_ = $proceed($$);"
                  + "  }"
                  + "}");
              field = null;
            }
          } catch (NotFoundException e) {
            // A failed lookup is logged and leaves this call as it was; the remaining calls are
            // still visited.
            LoggerFactory.getLogger("Equinox").error("Lookup failed for " + cc.getName() + "." + call.getMethodName() + " : " + e.getMessage(), e);
          }
        }
      });
    }

  }
}
