/*
 * Instruments a client model class so it can rebuild its interface model when the client class is
 * reloaded. It adds a reloader field and a jrReload method, and makes each super-calling
 * constructor create a RestClientModelReloader and register it with ReloaderFactory for the client
 * class hierarchy. On a class event the reloader calls jrReload. jrReload then asks the current
 * interface model, which InterfaceModelCBP makes implement JrInterfaceModel, for a fresh copy and
 * reparses the method models from it.
 */
package org.zeroturnaround.javarebel.integration.microprofile.restclient.jersey;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class RestClientModelCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    cp.importPackage(JrInterfaceModel.class.getName());
    cp.importPackage(RestClientModelReloader.class.getName());
    cp.importPackage(ReloaderFactory.class.getName());
    // The interface model class is imported by name so the generated cast can use InterfaceModel.
    cp.importPackage("org.glassfish.jersey.microprofile.restclient.InterfaceModel");

    ctClass.addField(CtField.make("private final RestClientModelReloader reloader;", ctClass));

    // jrReload assigns both fields after construction, so their final modifier is removed first.
    JavassistUtil.removeFinalModifer(ctClass, "interfaceModel");
    JavassistUtil.removeFinalModifer(ctClass, "methodModels");

    ctClass.addInterface(cp.get(JrRestClientModel.class.getName()));
    // interfaceModel is replaced before parseMethodModels runs, so the method models are parsed
    // from the new interface model, not the old one.
    ctClass.addMethod(CtNewMethod.make("public void jrReload() {"
        + "  JrInterfaceModel newInterfaceModel = ((JrInterfaceModel) this.interfaceModel).jrRecreate();"
        + "  this.interfaceModel = (InterfaceModel) newInterfaceModel;"
        + "  this.methodModels = parseMethodModels(interfaceModel);"
        + "}", ctClass));

    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      // A constructor that delegates through this(...) ends in one that calls super, so the
      // reloader is created and registered once per instance.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter("{"
            // the reloader is strongly referenced only by this model instance
            + "  reloader = new RestClientModelReloader(this);"
            // only a weak reference is registered, so the listener goes away together with the model
            + "  ReloaderFactory.getInstance().addHierarchyReloadListener(interfaceModel.getRestClientClass(), reloader.weak);"
            + "}");
      }
    }
  }
}
