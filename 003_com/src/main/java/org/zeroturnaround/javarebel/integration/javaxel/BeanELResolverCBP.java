/*
 * Replaces the body of BeanELResolver.getBeanProperty so that a property missing from the cached
 * BeanProperties of a base class makes the resolver rebuild that cache entry once before failing.
 * The new body reads the ELContext as $1, the base object as $2 and the property as $3. A
 * NotFoundException from the lookup leaves the class unchanged.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanELResolverCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
    throws Exception
  {
    // The method is looked up by its exact descriptor, so a resolver whose getBeanProperty has a
    // different signature is skipped silently.
    try
    {
      CtMethod m2 = ctClass.getMethod(
        "getBeanProperty", "(Ljavax/el/ELContext;Ljava/lang/Object;Ljava/lang/Object;)Ljavax/el/BeanELResolver$BeanProperty;");
      // On a miss the cached entry is rebuilt by introspecting the class again. For example, if
      // Foo gains getBar after the cache was filled, the stale entry yields null, and the fresh
      // one finds bar. Only a second null throws PropertyNotFoundException.
      m2.setBody(
        "{  java.lang.String property = $3.toString();  java.lang.Class baseClass = $2.getClass();  javax.el.BeanELResolver.BeanProperties bps = (javax.el.BeanELResolver.BeanProperties) properties.get(baseClass);  if (bps == null) {    bps = new javax.el.BeanELResolver.BeanProperties(baseClass);    properties.put(baseClass, bps);  }  javax.el.BeanELResolver.BeanProperty bp = bps.getBeanProperty(property);  if (bp == null) {    bps = new javax.el.BeanELResolver.BeanProperties(baseClass);    properties.put(baseClass, bps);    bp = bps.getBeanProperty(property);  }  if (bp == null) {    throw new javax.el.PropertyNotFoundException(        javax.el.ELUtil.getExceptionMessageString($1, \"propertyNotFound\", new java.lang.Object[] { baseClass.getName(), property }));  } else {    return bp;  }}");


    } catch (NotFoundException e) { }
  }
}
