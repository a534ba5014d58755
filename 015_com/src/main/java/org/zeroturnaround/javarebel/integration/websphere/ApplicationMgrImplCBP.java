/*
 * Makes ApplicationMgrImpl's use of deployedObjectHandlers thread-safe by rewriting its bytecode.
 * First, every read or write of that field in the declared methods is wrapped in a lock on the
 * object that owns the field. Then start(DeployedObjectEvent), addDeployedObjectHandler and
 * removeDeployedObjectHandler are each copied. The original body is replaced so it calls the copy
 * while holding the deployedObjectHandlers collection as the lock. The field rewrite must run
 * before the copies are made, so the copies carry it too.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Wrapping ApplicationMgrImpl deployedObjectHandlers Collection with synchronization
 */
public class ApplicationMgrImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    for (CtMethod m : ctClass.getDeclaredMethods()) {
      m.instrument(new ExprEditor() {
        public void edit(FieldAccess fa) throws CannotCompileException {
          if ("deployedObjectHandlers".equals(fa.getFieldName())) {
            // $0 is the object whose field is accessed, so the lock is on the owning manager.
            // $proceed() performs the original read or write.
            fa.replace("{" +
                "  synchronized ($0) {" +
                "    $_ = $proceed();" +
                "  }" +
                "}");
          }
        }
      });
    }

    addSyncOnDeployedObjectHandlers(ctClass, ctClass.getDeclaredMethod("start", new CtClass[] {pool.get("com.ibm.ws.runtime.deploy.DeployedObjectEvent")}));
    addSyncOnDeployedObjectHandlers(ctClass, ctClass.getDeclaredMethod("addDeployedObjectHandler"));
    addSyncOnDeployedObjectHandlers(ctClass, ctClass.getDeclaredMethod("removeDeployedObjectHandler"));
  }

  private void addSyncOnDeployedObjectHandlers(CtClass ctClass, CtMethod originalMethod) throws CannotCompileException {
    // The copy keeps the original body under a name prefixed with two underscores, e.g.
    // addDeployedObjectHandler becomes __addDeployedObjectHandler.
    CtMethod renamedMethod = CtNewMethod.copy(originalMethod, "__" + originalMethod.getName(), ctClass, null);
    ctClass.addMethod(renamedMethod);

    // This body is added after the field rewrite, so its own access to deployedObjectHandlers is
    // not wrapped. The lock is whatever collection the field holds at call time, and $$ forwards
    // every argument to the copy.
    originalMethod.setBody("{" +
        "  synchronized (deployedObjectHandlers) {" +
        "    return " + renamedMethod.getName() + "($$);" +
        "  }" +
        "}");
  }
}
