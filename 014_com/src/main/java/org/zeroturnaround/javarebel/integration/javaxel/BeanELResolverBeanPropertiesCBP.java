/*
 * Patches a bean-property resolver class so its cached properties follow class reloads, choosing
 * the edit by the methods and fields the class declares. If get(ELContext,String) exists, a reload
 * check on the type field goes there. Otherwise a class with getBeanProperty(String) and a
 * propertyMap or map field is returned from. Failing that, the class must have _propMap and gains
 * _base if needed; it checks _base on each lookup, gets an onClassEvent that rebuilds _propMap,
 * and registers each instance as a weakly held reload listener.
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
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanELResolverBeanPropertiesCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
    throws Exception
  {
    // Lets the generated source below use short names such as WeakReference, Method, Modifier,
    // ReloaderFactory and LoggerFactory.
    pool.importPackage("java.lang.ref");
    pool.importPackage("java.lang.reflect");
    pool.importPackage("org.zeroturnaround.javarebel");

    cc.addInterface(pool.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = cc.getConstructors();
    boolean handled = false;
    try
    {
      CtMethod cm = cc.getMethod("get", "(Ljavax/el/ELContext;Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");

      cm.insertBefore("ReloaderFactory.getInstance().checkAndReload($0.type);");

      handled = true;
    }
    catch (NotFoundException e)
    {
      if (!handled)
      {
        try
        {
          // Second layout: getBeanProperty(String) plus a propertyMap or map field. A
          // NotFoundException from any of these lookups goes to the catch below and on to the
          // _propMap layout.
          CtMethod cm = cc.getMethod("getBeanProperty", "(Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");

          try
          {
            cc.getDeclaredField("propertyMap");
          }
          catch (NotFoundException e1)
          {
            cc.getDeclaredField("map");
          }
          return;
        }
        catch (NotFoundException e1)
        {
        }
      }
      if (!handled)
      {
        // A presence check only: if _propMap is absent, NotFoundException propagates out of
        // process.
        cc.getDeclaredField("_propMap");
        try
        {
          cc.getDeclaredField("_base");
        }
        catch (NotFoundException e1)
        {
          CtField field = new CtField(pool.get(Class.class.getName()), "_base", cc);

          cc.addField(field);
          for (int i = 0; i < constructors.length; i++)
          {
            // Stores each constructor's first argument as _base once the original body has run;
            // the compiled statement needs that argument to be a Class.
            constructors[i].insertAfter("_base = $1;");
          }
        }
        CtMethod cm = cc.getMethod("getBeanProperty", "(Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");

        // Runs the reload check on the bean class before each single lookup and before
        // getProperties.
        cm.insertBefore("ReloaderFactory.getInstance().checkAndReload($0._base);");

        cm = cc.getDeclaredMethod("getProperties");
        cm.insertBefore("ReloaderFactory.getInstance().checkAndReload($0._base);");

        CtClass prop = pool.get("javax.el.BeanELResolver$BeanProperty");
        boolean isPublic = false;
        boolean ctorMissing = false;
        try {
          // Sets how many trailing nulls the generated BeanProperty constructor call gets. A
          // public (Class,String,Method) constructor gets none, a non-public one gets one null,
          // and a missing one gets two.
          isPublic = Modifier.isPublic(prop.getDeclaredConstructor(pool.get(new String[] { Class.class.getName(), String.class.getName(), Method.class.getName() })).getModifiers());
        }
        catch (NotFoundException e1)
        {
          ctorMissing = true;
        }
        // The handler acts only on reload events whose class is _base or a supertype of it. It
        // flushes Introspector caches for _base, clears _propMap and refills it from the bean
        // descriptors. It then adds public non-static no-argument get or is methods not yet
        // mapped, e.g. getURL gives URL and isOpen gives open via decapitalize.
        // IntrospectionException is wrapped in ELException.
        cm = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" + "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0._base)) return; " + "  LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0._base);" + "  java.beans.Introspector.flushFromCaches($0._base);" + "  $0._propMap.clear();" + "  try {" + "    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0._base);" + "    java.beans.PropertyDescriptor[] descriptors = info.getPropertyDescriptors();" + "    for (int i = 0; i < descriptors.length; ++i) {" + "      java.beans.PropertyDescriptor descriptor = descriptors[i];" + "      $0._propMap.put(descriptor.getName(), new javax.el.BeanELResolver$BeanProperty($0._base, descriptor));" + "    }" + "    Method[] methods = $0._base.getMethods();" + "    for (int i = 0; i < methods.length; ++i) {" + "      Method method = methods[i];" + "      String name = method.getName();" + "      if (method.getParameterTypes().length != 0) {" + "        continue;" + "      }" + "      if (!(Modifier.isPublic(method.getModifiers()))) {" + "        continue;" + "      }" + "      if (Modifier.isStatic(method.getModifiers())) {" + "        continue;" + "      }" + "      String propName;" + "      if (name.startsWith(\"get\")) {" + "        propName = java.beans.Introspector.decapitalize(name.substring(3));" + "      } else {" + "        if (!(name.startsWith(\"is\"))) {" + "          continue;" + "        }" + "        propName = java.beans.Introspector.decapitalize(name.substring(2));" + "      }" + "      if ($0._propMap.get(propName) != null) {" + "        continue;" + "      }" + "      $0._propMap.put(propName, new javax.el.BeanELResolver$BeanProperty($0._base, propName, method " + (isPublic ? "" : ctorMissing ? ", null, null" : ", null") + "));" + "    }" + "  } catch (java.beans.IntrospectionException e) {" + "    throw new javax.el.ELException(e);" + "  }" + "}", cc);

        cc.addMethod(cm);
      }
      for (int i = 0; i < constructors.length; i++)
      {
        // The resolver is passed wrapped in a WeakReference, so this reference does not keep it
        // reachable.
        constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
      cc.addMethod(CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT;}", cc));
    }
  }
}
