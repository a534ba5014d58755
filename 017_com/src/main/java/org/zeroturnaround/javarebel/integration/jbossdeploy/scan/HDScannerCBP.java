/*
 * Serializes a scanner's run method on DeployUtil.LIVEREBEL_DEPLOY_LOCK. process calls
 * synchronizeRunMethod, which copies the original run into a new method named "__run". It then
 * replaces run's body with a block that takes the lock, calls the copy with the same arguments and
 * traces each step. Any other code synchronizing on that lock therefore cannot overlap a scan in
 * progress.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy.scan;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HDScannerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    synchronizeRunMethod(cc);
  }

  private void synchronizeRunMethod(CtClass cc)
    throws NotFoundException, CannotCompileException
  {
    // wrap run() so that the original body only executes
    // while holding DeployUtil.LIVEREBEL_DEPLOY_LOCK
    String runMethodName = "run";
    CtMethod runMethod = cc.getDeclaredMethod(runMethodName);

    String oldMethodName = "__" + runMethod.getName();
    
    // The copy must exist before setBody runs, because setBody replaces the original body, and
    // without the copy the old code would be lost.
    cc.addMethod(CtNewMethod.copy(runMethod, oldMethodName, cc, null));

    // $$ forwards all of run's arguments to the copy. The last trace sits inside the synchronized
    // block, so it is logged just before the lock is released and is skipped if the copy throws.
    runMethod.setBody("{"
                      +"  LoggerFactory.getInstance().trace(\"Waiting for lock LIVEREBEL_DEPLOY_LOCK before resuming with HDScanner.run()\");"
                      +"  synchronized (DeployUtil.LIVEREBEL_DEPLOY_LOCK) {"
                      +"    LoggerFactory.getInstance().trace(\"LIVEREBEL_DEPLOY_LOCK aquired, resuming with HDScanner.run()\");"
                      +"    " + oldMethodName + "($$);"
                      +"    LoggerFactory.getInstance().trace(\"LIVEREBEL_DEPLOY_LOCK released by HDScanner.run()\");"
                      +"  }"
                      +"}");
  }

}
