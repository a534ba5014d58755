/*
 * Makes a RESTEasy ClientProxy class rebuildable on class reload. It adds the JrClientProxy
 * accessors and a state-import method, then makes the proxy a ClassEventListener that, on a reload
 * event, asks its stored JrProxyBuilder to rebuild it. Registration with the reloader happens
 * after setClazz. The builder must be set through jrSetProxyBuilder beforehand; otherwise a reload
 * only logs that the proxy can't be rebuilt.
 */
package org.zeroturnaround.javarebel.integration.resteasy.client.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.resteasy.client.JrClientProxy;
import org.zeroturnaround.javarebel.integration.resteasy.client.JrProxyBuilder;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClientProxyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {


    // Classes without a config field are left unchanged and only an info message is logged. The
    // added jrGetConfig reads that field, so this check keeps the injected source compilable.
    if (!JavassistUtil.hasDeclaredField(ctClass, "config")) {
      // Quick (and slightly dirty) check that we fail gracefully
      LoggerFactory.getLogger("Resteasy-client").info("Skip ClientProxy: Older resteasy");
      return;
    }

    pool.importPackage("org.jboss.resteasy.client.jaxrs.internal.proxy");
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // jrImportState clears and refills methodMap and reassigns target from the source proxy, so
    // the existing proxy object keeps its identity while taking on the rebuilt state. For this,
    // final is removed from both methodMap and target.
    CBPs.process(pool, ctClass)
      .importClass(JrProxyBuilder.class)
      .importClass(JrClientProxy.class)

      // JrClientProxy interface, moving some building logic out of ProxyBuilder.build
      .addInterface(JrClientProxy.class)
      .addField("private JrProxyBuilder jrProxyBuilder;")
      .addField("private Object jrBaseTarget;")
      .addMethod("public void jrSetBaseTarget(Object target) {"
          + "  jrBaseTarget = target;"
          + "}")
      .addMethod("public Object jrGetBaseTarget() {"
          + "  return jrBaseTarget;"
          + "}")
      .addMethod("public void jrSetProxyBuilder(JrProxyBuilder builder) {"
          + "  jrProxyBuilder = builder;"
          + "}")
      .addMethod("public Object jrGetConfig() {"
          + "  return config;"
          + "}")
      .removeFinalFromField("methodMap")
      .removeFinalFromField("target")
      .addMethod("public void jrImportState(JrClientProxy source) {"
          + "  ClientProxy cp = (ClientProxy)source;"
          + "  methodMap.clear();"
          + "  methodMap.putAll(cp.methodMap);"
          + "  target = cp.target;"
          + "}")
      ;

    // The jrCELRegistered flag makes the setClazz hook register the listener at most once per
    // proxy, even if setClazz runs again. The listener is wrapped by WeakUtil.weakCEL before it is
    // handed to the reloader.
    CBPs.process(pool, ctClass)
      // EventListener
      .addInterface(ClassEventListener.class)
      .addMethod("public int priority() {"
          + "  return ClassEventListener.PRIORITY_DEFAULT;"
          + "}")
      .addMethod("public void onClassEvent(int eventType, Class clazz) {"
          + "  if (ClassEventListener.EVENT_RELOADED == eventType) {"
          + "    Logger log = LoggerFactory.getLogger(\"Resteasy-client\");"
          + "    if (jrProxyBuilder != null) {"
          + "      log.info(\"Rebuilding ClientProxy for class '\" + clazz.getName() + \"'\");"
          + "      jrProxyBuilder.jrRebuild((JrClientProxy)this);"
          + "    } else {"
          + "      log.info(\"Can't rebuild ClientProxy for class '\" + clazz.getName() + \"'\");"
          + "    }"
          + "  }"
          + "}")
      .addField("private boolean jrCELRegistered;")
      .insertAfter("setClazz", ""
        + "  if(!jrCELRegistered) {"
        + "    ReloaderFactory.getInstance()"
        + "      .addClassReloadListener(getClazz(), WeakUtil.weakCEL($0));"
        + "    jrCELRegistered = true;"
        + "  }"
        );
  }

}
