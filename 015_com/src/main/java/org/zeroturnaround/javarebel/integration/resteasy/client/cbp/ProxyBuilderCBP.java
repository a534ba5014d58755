/*
 * Reworks a RESTEasy ProxyBuilder so that the proxies it creates can be rebuilt. build is
 * redirected to jrProxy, a copy of proxy that also takes the builder itself; right after setClazz,
 * jrProxy hands that builder and the base target to each JrClientProxy. On reload, jrRebuild calls
 * jrClientProxy, another copy of proxy that returns as soon as a ClientProxy is constructed, and
 * copies that fresh proxy's state into the old one.
 */
package org.zeroturnaround.javarebel.integration.resteasy.client.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.resteasy.client.JrClientProxy;
import org.zeroturnaround.javarebel.integration.resteasy.client.JrProxyBuilder;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil.MethodCallReplaceEditor;

public class ProxyBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {

    pool.importPackage("org.jboss.resteasy.client.jaxrs");
    pool.importPackage("org.zeroturnaround.javarebel.integration.resteasy.client");
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage(JrClientProxy.class.getName());
    pool.importPackage(JrProxyBuilder.class.getName());

    // The # form is Javassist source syntax for a static method call; all the injected code below
    // shares this static logger.
    ctClass.addField(CtField.make(""
        + "private static final Logger jrLogger = LoggerFactory#getLogger(\"Resteasy-client\");", ctClass));

    //replicate proxy method for custom prolog use
    final CtMethod proxyMth = ctClass.getDeclaredMethod("proxy");

    // The copy gets an extra trailing JrProxyBuilder parameter. Later code addresses it as $4, and
    // the build rewrite passes three arguments, so proxy is taken to have three parameters.
    CtMethod jrProxyMth = CtNewMethod.copy(proxyMth, "jrProxy", ctClass, null);
    jrProxyMth.addParameter(pool.get(JrProxyBuilder.class.getName()));
    ctClass.addMethod(jrProxyMth);


    //introduce new method for clientProxy building
    CtMethod jrClientProxyMth = CtNewMethod.copy(proxyMth, "jrClientProxy", ctClass, null);
    // Only the return type in the descriptor changes, to JrClientProxy; proxy's parameter types
    // are kept, so jrRebuild can use the result without a cast.
    jrClientProxyMth.getMethodInfo().setDescriptor(Descriptor
        .ofMethod(pool.get(JrClientProxy.class.getName()), jrClientProxyMth.getParameterTypes()));
    ctClass.addMethod(jrClientProxyMth);


    // Copying $2 and $4 into locals at the start of jrProxy lets the setClazz replacement read the
    // base target and builder by name. In jrRebuild, the base target is cast to the type of
    // jrClientProxy's second parameter, taken from the copied signature, and the config is cast to
    // ProxyConfig.
    CBPs.process(pool, ctClass)
      .addInterface(JrProxyBuilder.class)

      //copy local variables
      .addLocalVariableTo("jrProxy", Object.class, "jrBaseTarget", "$2")
      .addLocalVariableTo("jrProxy", JrProxyBuilder.class, "jrProxyBuilder", "$4")

      .instrument("jrProxy", new MethodCallReplaceEditor("setClazz", ""
          + "  $_ = $proceed($$);"
          + "    if ($0 instanceof JrClientProxy) {"
          + "    JrClientProxy proxy = (JrClientProxy)$0;"
          + "    proxy.jrSetBaseTarget(jrBaseTarget);"
          + "    proxy.jrSetProxyBuilder(jrProxyBuilder);"
          + "    jrLogger.info(\"Registered reloadable JrClientProxy for class '{}'\", MiscUtil.identityToString($1));"
          + "  } else {"
          + "    jrLogger.info(\"'{}' is not a JrClientProxy instance\", MiscUtil.identityToString($0));"
          + "  }"
        )
      )

      //let build() create client proxy and set itself as ProxyBuilder to it.
      //additionally introduce jrClientProxy method,which provide client proxy instance
      .instrument("build", new MethodCallReplaceEditor("proxy",""
          + "  $_ = jrProxy($1, $2, $3, this);"
      )).instrument("jrClientProxy", new ExprEditor() {
            @Override
            public void edit(NewExpr e) throws CannotCompileException {
              // The constructed ClientProxy is cast and returned at once, so whatever the copied
              // proxy body does after construction is skipped for the fresh proxy.
              if ("org.jboss.resteasy.client.jaxrs.internal.proxy.ClientProxy".equals(e.getClassName())) {
                e.replace(""
                    + "  $_ = $proceed($$);"
                    + "  return (JrClientProxy)$_;"
                  );

              }
            }
        })
      .addMethod(""
          + "public void jrRebuild(JrClientProxy proxy) {"
          + "  jrLogger.info(\"Reloading client proxy for class '{}'\", new Object[]{proxy.getClazz()});"
          + "  JrClientProxy newProxy = jrClientProxy(proxy.getClazz(), ("+ jrClientProxyMth.getParameterTypes()[1].getName() + ")proxy.jrGetBaseTarget(), (ProxyConfig)proxy.jrGetConfig());"
          + "  proxy.jrImportState(newProxy);"
          + "}");
  }
}
