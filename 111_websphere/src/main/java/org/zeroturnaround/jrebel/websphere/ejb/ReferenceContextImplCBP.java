/*
 * Instruments a WebSphere injection reference context so that it reruns its processing after
 * reloads of classes found in its injection-target map. Every constructor that calls super
 * registers the instance as a class event listener. onClassEvent drops the reloaded class from
 * ivInjectionTargetMap and sets jrDirty. getInjectionTargets first calls jrScanForEJBChanges,
 * which at most once per check interval reruns process when the context is dirty (or, with
 * Feature_AddEjb, when new EJBs are reported). process has its clear calls removed so a rerun does
 * not wipe existing state.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;

/**
 * Causes created Reference Context instances to be triggered to reprocess if any classes, using cached java.lang.reflect.Method/Field instances
 * have been reloaded.
 * 
 */
public class ReferenceContextImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));
    // The interval is read once, when the class initializes; jrLastCheck starting at 0 lets the
    // first scan through.
    ctClass.addField(CtField.make("private static final int JR_CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    ctClass.addField(CtField.make("private volatile long jrLastCheck = 0L;", ctClass));
    // Set by onClassEvent and reset only after process has rerun.
    ctClass.addField(CtField.make("private boolean jrDirty = false;", ctClass));

    implementClassEventListener(ctClass, cp);


    CtConstructor[] ctrs = ctClass.getConstructors();
    for (int i = 0; i < ctrs.length; i++) {
      CtConstructor ctr = ctrs[i];
      // Constructors that delegate to this(...) are skipped, so each instance registers once.
      if (!ctr.callsSuper()) continue;
      ctr.insertAfter("{  ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));}");
    }

    ctClass.getDeclaredMethod("process").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("clear")) {
          // Every call to a method named clear inside process is deleted, whatever its receiver,
          // so a rerun builds on existing state instead of emptying it first.
          m.replace("");
        }
      }
    });


    CtClass EJBContainerImpl = cp.get("com.ibm.ws.runtime.component.EJBContainerImpl");
    // Adds a static method on EJBContainerImpl that, as defined here, always returns false. It
    // must exist because the scan source below calls it and is compiled against it.
    EJBContainerImpl.addMethod(CtNewMethod.make("public static boolean jrScanForNewEJBsOnInstance(Object mdoObj) {"+
        "  return false;"+
        "}", EJBContainerImpl));  
        

    // The choice between the two source variants is made here, at instrumentation time, from
    // Feature_AddEjb. A scan is skipped while jrLastCheck + JR_CHECK_INTERVAL is later than now:
    // with last check 10000 and interval 3000, a call at 12000 returns, while one at 13001
    // proceeds. An error in one component is logged without stopping the loop. If process throws,
    // jrLastCheck is left unchanged, so the next call scans again.
    ctClass.addMethod(CtNewMethod.make(
        "public synchronized void jrScanForEJBChanges() {"+
        "  if (jrLastCheck + JR_CHECK_INTERVAL > System.currentTimeMillis()) {"+
        "    return;"+
        "  }"+
        "  if (jrLogger.isEnabled()) "+
        "    jrLogger.log(\"Starting to scan new EJBs on \"+MiscUtil.identityToString($0));"+
        "  StopWatch sw = jrLogger.createStopWatch(\"ReferenceContextEJBScan\");"+
        "  try {"+
            (WebspherePlugin.Feature_AddEjb ? 
        "    boolean hasNew = false;"+
        "    for (int componentIndex = 0; componentIndex < this.ivInputComponents.size(); componentIndex++) {"+
        "      try{"+
        "        ComponentNameSpaceConfiguration compNSConfig = (ComponentNameSpaceConfiguration)this.ivInputComponents.get(componentIndex);"+
        "        if (compNSConfig.getModuleMetaData() instanceof com.ibm.ejs.csi.EJBModuleMetaDataImpl &&"+
        "            \"STARTED\".equals(((com.ibm.ejs.csi.EJBModuleMetaDataImpl)compNSConfig.getModuleMetaData()).ivDeployedModule.getState())) {"+
        "          hasNew |= com.ibm.ws.runtime.component.EJBContainerImpl.jrScanForNewEJBsOnInstance( ((com.ibm.ejs.csi.EJBModuleMetaDataImpl)compNSConfig.getModuleMetaData()).ivMDO);"+
        "        }"+
        "      } catch (Exception e) {"+
        "        if (jrLogger.isEnabled())"+
        "          jrLogger.error(e);"+
        "      }"+
        "    }"+
        "    if (hasNew || jrDirty) {" : 
        "  if (jrDirty) {")+
        "      isAlreadyProcessed = false;"+
        "      process();"+
        "      jrDirty=false;"+
        "    }"+
        "  }"+
        "  finally {"+
        "    if (sw != null) {"+
        "      sw.stop();"+
        "    }"+
        "  }"+
        "  jrLastCheck = System.currentTimeMillis();"+
        "}", ctClass));

    // Each caller of getInjectionTargets therefore sees targets reprocessed after a relevant
    // reload.
    ctClass.getDeclaredMethod("getInjectionTargets").insertBefore("jrScanForEJBChanges();");
  }

  /**
   * Hooks up into class reloading events.
   */
  private void implementClassEventListener(CtClass ctClass, ClassPool cp) throws Exception {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {"+
        "   return 1; "+
        "}"
        , ctClass));
    // Only classes that are keys of ivInjectionTargetMap mark the context dirty; removing the
    // entry makes the next process run rebuild that class's targets.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {"+
        "  if (ivInjectionTargetMap.containsKey(klass)) {"+
        "    if (jrLogger.isEnabled()) "+
        "      jrLogger.log(\"re-process \"+MiscUtil.identityToString(this)+\" becasue of \"+klass);"+ 
        "    ivInjectionTargetMap.remove(klass);"+
        "    jrDirty = true;"+
        "  }"+
        "}"
        , ctClass));

  }
}
