/*
 * Patches an EL bean resolver's bean-properties holder so that a class reload rebuilds its cached
 * property map. Where a get(ELContext, String) method exists, only a reload check on its type is
 * inserted. Otherwise a getBeanProperty variant backed by a _propMap field gets reload checks on
 * _base, an onClassEvent that rebuilds _propMap, and constructor registration as a reload
 * listener. A getBeanProperty variant with a propertyMap or map field is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanELResolverBeanPropertiesCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass)
        throws Exception {
        // These imports let the injected snippets use short names such as ReloaderFactory,
        // WeakReference, Method, Modifier and ClassEventListener.
        pool.importPackage("java.lang.ref");
        pool.importPackage("java.lang.reflect");
        pool.importPackage("org.zeroturnaround.javarebel");

        ctClass.addInterface(pool.get(org.zeroturnaround.javarebel.ClassEventListener.class.getName()));

        // Captured before any code is injected, so both constructor loops below patch the class's
        // own constructors.
        CtConstructor[] constructors = ctClass.getConstructors();
        try {
            CtMethod renew = ctClass.getMethod("get", "(Ljavax/el/ELContext;Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");
            // Before each lookup, the reloader checks whether the bean class in the type field has
            // changed.
            renew.insertBefore("ReloaderFactory.getInstance().checkAndReload($0.type);");
        } catch (NotFoundException nfe) {
            try {
                CtMethod renew = ctClass.getMethod("getBeanProperty", "(Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");
                try {
                    // These lookups only probe for propertyMap or map; if getBeanProperty exists
                    // and either field is found, the return leaves the class as it is.
                    CtField f = ctClass.getDeclaredField("propertyMap");
                } catch (NotFoundException nfe1) {
                    CtField f = ctClass.getDeclaredField("map");
                }
                return;
            } catch (NotFoundException nfe2) {
                // Reached when getBeanProperty is missing or neither field exists; if _propMap is
                // also missing, the NotFoundException escapes process.
                CtField f = ctClass.getDeclaredField("_propMap");
            }

            try {
                CtField f = ctClass.getDeclaredField("_base");
            } catch (NotFoundException nfe3) {
                // With no _base field, one is added and filled after each constructor with its
                // first argument, which this code takes to be the bean class.
                CtField f = new CtField(pool.get(Class.class.getName()), "_base", ctClass);
                ctClass.addField(f);
                for (int i = 0; i < constructors.length; i++) {
                    CtConstructor ctConstructor = constructors[i];
                    ctConstructor.insertAfter("_base = $1;");
                }
            }

            CtMethod renew = ctClass.getMethod("getBeanProperty", "(Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");
            renew.insertBefore("ReloaderFactory.getInstance().checkAndReload($0._base);");

            CtMethod getProperties = ctClass.getDeclaredMethod("getProperties");
            // getProperties gets the same check as getBeanProperty, so either entry point reloads
            // a changed class before the map is read.
            getProperties.insertBefore("ReloaderFactory.getInstance().checkAndReload($0._base);");

            CtClass propertyClass = pool.get("javax.el.BeanELResolver$BeanProperty");
            boolean ctorIsPublic = false;
            boolean noMethods = false;
            try {
                CtConstructor ctor = propertyClass.getDeclaredConstructor(pool.get(
                        new String[] { Class.class.getName(), String.class.getName(), Method.class.getName() }));
                // The shape of the BeanProperty constructor decides which arguments the generated
                // code passes: a public (Class, String, Method) constructor gets three arguments,
                // a non-public one gets one trailing null, and if that constructor is absent two
                // trailing nulls are added.
                ctorIsPublic = Modifier.isPublic(ctor.getModifiers());
            } catch (NotFoundException nfe4) {
                noMethods = true;
            }

            // The listener acts only on reload events where _base is the reloaded class or a
            // subclass of it. It flushes the Introspector cache, clears _propMap and refills it
            // from the bean descriptors. It then adds public, non-static, no-argument get or is
            // methods not already mapped, so getFoo maps to foo and isBar maps to bar. An
            // IntrospectionException is rethrown as an ELException.
            CtMethod flush = CtNewMethod.make(
                "public void onClassEvent(int eventType, Class clazz) {" +
                "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0._base)) return; " +
                "  LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0._base);" +

                "  java.beans.Introspector.flushFromCaches($0._base);" +
                "  $0._propMap.clear();" +
                "  try {" +
                "    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0._base);" +
                "    java.beans.PropertyDescriptor[] descriptors = info.getPropertyDescriptors();" +
                "    for (int i = 0; i < descriptors.length; ++i) {" +
                "      java.beans.PropertyDescriptor descriptor = descriptors[i];" +
                "      $0._propMap.put(descriptor.getName(), new javax.el.BeanELResolver$BeanProperty($0._base, descriptor));" +
                "    }" +
                "    Method[] methods = $0._base.getMethods();" +
                "    for (int i = 0; i < methods.length; ++i) {" +
                "      Method method = methods[i];" +
                "      String name = method.getName();" +
                "      if (method.getParameterTypes().length != 0) {" +
                "        continue;" +
                "      }" +
                "      if (!(Modifier.isPublic(method.getModifiers()))) {" +
                "        continue;" +
                "      }" +
                "      if (Modifier.isStatic(method.getModifiers())) {" +
                "        continue;" +
                "      }" +
                "      String propName;" +
                "      if (name.startsWith(\"get\")) {" +
                "        propName = java.beans.Introspector.decapitalize(name.substring(3));" +
                "      } else {" +
                "        if (!(name.startsWith(\"is\"))) {" +
                "          continue;" +
                "        }" +
                "        propName = java.beans.Introspector.decapitalize(name.substring(2));" +
                "      }" +
                "      if ($0._propMap.get(propName) != null) {" +
                "        continue;" +
                "      }" +
                "      $0._propMap.put(propName, new javax.el.BeanELResolver$BeanProperty(" +
                "          $0._base, propName, method " + (ctorIsPublic ? "" : (noMethods ? ", null, null" : ", null")) + "));" +
                "    }" +
                "  } catch (java.beans.IntrospectionException e) {" +
                "    throw new javax.el.ELException(e);" +
                "  }" +
                "}",
            ctClass);

            ctClass.addMethod(flush);

            for (int i = 0; i < constructors.length; i++) {
                CtConstructor ctConstructor = constructors[i];
                // A WeakReference is registered so that the reloader's listener list does not keep
                // the resolver's property holders alive.
                ctConstructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
            }

            CtMethod priorityMethod = CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT;}", ctClass);
            ctClass.addMethod(priorityMethod);
        }

    }
}
