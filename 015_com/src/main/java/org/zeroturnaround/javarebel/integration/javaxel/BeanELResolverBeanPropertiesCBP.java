/*
 * Turns the per-bean property holder of BeanELResolver into a class reload listener that rebuilds
 * its property map when the bean class or one of its supertypes is reloaded. process first returns
 * early on layouts it does not handle. It then makes sure a _base field holds the bean class,
 * picks how to call the BeanProperty constructor, and generates onClassEvent and priority.
 * Constructors are patched to register each new object with the reloader.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Customizes BeanELResolver$BeanProperties to rebuild its property map when a class is reloaded.
 */
public class BeanELResolverBeanPropertiesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage(cc.getPackageName());
    cp.importPackage("org.zeroturnaround.javarebel");

    // adds an interface
    cc.addInterface(cp.get(ClassEventListener.class.getName()));

    // Captured before any member is added; these constructors get the listener registration and,
    // when _base is added, its assignment.
    CtConstructor[] constructors = cc.getConstructors();

    try {
      // If get(ELContext, String) is declared, process returns here. A missing method throws
      // NotFoundException and the checks go on.
      cc.getDeclaredMethod("get", cp.get(new String[] {cc.getPackageName() + ".ELContext", String.class.getName()}));

      // a declared get(ELContext, String) means a different implementation; leave it alone
      return;

    } catch(NotFoundException notThere) {
      try {
        // getBeanProperty(String) together with a propertyMap or map field also ends processing.
        // If getBeanProperty is missing, the empty catch lets patching continue.
        cc.getDeclaredMethod("getBeanProperty", cp.get(new String[] {String.class.getName()}));

        if (JavassistUtil.hasDeclaredField(cc, "propertyMap") || JavassistUtil.hasDeclaredField(cc, "map")) {
          return;
        }
      } catch (NotFoundException e) {

      }
    }

    // try to match BeanELResolver.
    cc.getDeclaredField("_propMap");

    // The _propMap lookup just above throws NotFoundException when the field is absent, ending
    // process before anything below runs.
    try {
      cc.getDeclaredField("_base");
    } catch (NotFoundException notFound) {
      cc.addField(new CtField(cp.get(Class.class.getName()), "_base", cc));

      for(int i=0; i<constructors.length; i++) {
        // Assumes each constructor's first parameter is the bean Class; $1 is copied into the new
        // _base after the constructor body completes.
        constructors[i].insertAfter("_base = $1;");
      }
    }


    // onClassEvent refills _propMap with new BeanProperty objects. First it adds one per
    // PropertyDescriptor, then one per public, non-static, no-argument get* or is* method whose
    // decapitalized name is not yet mapped; for example, isOpen gives open and getURL gives URL.
    CtClass beanProperty = cp.get(cc.getPackageName()+".BeanELResolver$BeanProperty");

    // the BeanProperty constructor differs between versions
    boolean publicConstructor = false;
    // Sets how many trailing nulls the method-based BeanProperty call gets. A public (Class,
    // String, Method) constructor gets none, a non-public one keeps 0 here and gets one null, and
    // a missing one sets this to 1 and gets two nulls.
    int constructorArguments = 0;
    try {
      CtConstructor ctConstructor = beanProperty.getDeclaredConstructor(cp.get(new String[] {Class.class.getName(), String.class.getName(),  Method.class.getName()}));
      publicConstructor = Modifier.isPublic(ctConstructor.getModifiers());
    }  catch(NotFoundException permissionChanged) {
      constructorArguments = 1;
    }

    // add an implemented method
    cc.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" +
      "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0._base)) return;" +
      "   LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0._base);" +
      "  java.beans.Introspector.flushFromCaches($0._base);" +
      "  $0._propMap.clear();" +
      "  try {" +
      "    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0._base);" +
      "    java.beans.PropertyDescriptor[] descriptors = info.getPropertyDescriptors();" +
      "    for (int i = 0; i < descriptors.length; ++i) {" +
      "      java.beans.PropertyDescriptor descriptor = descriptors[i];" +

      // _propMap.put
      "      $0._propMap.put(descriptor.getName(), new BeanELResolver$BeanProperty($0._base, descriptor));" +
      "    }" +

      // also register public no-arg getters not covered by the bean info
      "    Method[] methods = $0._base.getMethods();" +
      "    for (int i = 0; i < methods.length; ++i) {" +
        "      Method method = methods[i];"
          + "      String name = method.getName();"
          + "      if (method.getParameterTypes().length != 0) {"
          + "        continue;"
          + "      }"
          + "      if (!(Modifier.isPublic(method.getModifiers()))) {"
          + "        continue;"
          + "      }"
          + "      if (Modifier.isStatic(method.getModifiers())) {"
          + "        continue;"
          + "      }"
          + "      String propName;"
          + "      if (name.startsWith(\"get\")) {"
          + "        propName = java.beans.Introspector.decapitalize(name.substring(3));"
          + "      } else {"
          + "        if (!(name.startsWith(\"is\"))) {"
          + "          continue;"
          + "        }"
          + "        propName = java.beans.Introspector.decapitalize(name.substring(2));"
          + "      }"
          + "      if ($0._propMap.get(propName) != null) {"
          + "        continue;"
          + "      }"
          + "      $0._propMap.put(propName, new BeanELResolver$BeanProperty($0._base, propName, method "
          + ((publicConstructor) ? "" : (constructorArguments == 0) ? ", null" : ", null, null")  + "));"
        
      + "    }" + // for ends

      "  } catch (java.beans.IntrospectionException e) {" +
      "    throw new ELException(e);" +
      "  }" +
      "}", cc));
    
    for(int i=0; i<constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Inserted after the _base assignment, so that assignment runs first. The listener is passed
      // inside a WeakReference.
      constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    // Together with onClassEvent, priority completes the ClassEventListener methods; it returns
    // the interface's default priority.
    cc.addMethod(CtNewMethod.make(
      "public int priority() {" +
      "  return ClassEventListener.PRIORITY_DEFAULT;" +
      "}", cc
      ));

  }

  /**
   * Returns NEVER for every pool and loader; the generated onClassEvent text depends on which
   * BeanProperty constructor the target package offers.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }
}
