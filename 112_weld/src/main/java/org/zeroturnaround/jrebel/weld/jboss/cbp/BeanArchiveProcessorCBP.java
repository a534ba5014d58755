/*
 * Patches a JBoss deployment processor's deploy method so that each createBeanDeploymentArchive
 * call hands its result extra data before returning it. When the new archive implements
 * JrJbossBeanDeploymentArchive, as the class patched by JbossBeanDeploymentArchiveCBP does, it
 * receives the resource root and beans.xml file from the call's second argument and is rescanned
 * at once. Any other archive type is logged as a warning and returned unchanged.
 */
package org.zeroturnaround.jrebel.weld.jboss.cbp;

import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {

  // Logging via JavaRebel
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // import packages
    cp.importPackage("org.zeroturnaround.javarebel");

    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    CtMethod method = ctClass.getDeclaredMethod("deploy");
    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("createBeanDeploymentArchive")) {
          // $proceed($$) makes the original call and $2 is its second argument. The setters run
          // before __rescan because _scan returns null while the resource root is unset. $_ = bda
          // returns the original archive in both branches.
          String replacement = "org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl bda = $proceed($$);" +
              "org.jboss.as.weld.deployment.BeanArchiveMetadata metadata = $2;" +
          		"if (bda instanceof " + JrJbossBeanDeploymentArchive.class.getName() + ") {" +
          		"  " + JrJbossBeanDeploymentArchive.class.getName() + " jrBda = (" + 
                        JrJbossBeanDeploymentArchive.class.getName() + ") bda;" +
          		"  org.jboss.vfs.VirtualFile resourceRoot = metadata.getResourceRoot().getRoot();" +
          		"  jrBda.jrSetResourceRoot(resourceRoot);" +
          		"  org.jboss.vfs.VirtualFile beansXmlFile = metadata.getBeansXmlFile();" + 
                "  jrBda.jrSetBeansXmlFile(beansXmlFile);" +
                "  jrBda.__rescan();" +
          		"} else {" + JR_LOG +
          		".warn(\"Bean deployment archive is not instance of " + JrJbossBeanDeploymentArchive.class.getName() + 
          		  ": {}\", bda.getClass().getName());" +
          		"}" +
          		"$_ = bda;";
          m.replace(replacement);
        }
      }
    };
    // The editor visits every method call in deploy; getDeclaredMethod throws NotFoundException if
    // the class has no deploy method.
    method.instrument(editor);
  }
}
