/*
 * Makes Groovy classes clear their call-site array field at the start of every run of their static
 * initializer. register installs one shared instance with the integration factory. A static flag
 * guards it, so repeated calls add nothing. The byte-level process skips classes whose bytes lack
 * the field name. The Javassist pass on the rest inserts the reset only when the class declares
 * $callSiteArray, implements GroovyObject and has no __$swapInit method.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.nio.charset.StandardCharsets;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Resets the call site array of groovy objects at the start of their static initializer.
 */
public class GroovyObjectCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  private static boolean                  registered      = false;
  private static final byte[]             CALL_SITE_ARRAY_BYTES = "$callSiteArray".getBytes(StandardCharsets.US_ASCII);
 
  private static boolean logFirst = true;
  
  /**
   * Synchronized so that two concurrent first calls cannot both see registered as false and add
   * the processor twice.
   */
  public static synchronized void register()
  {
    if (registered)
      return;
    
    registered = true;

    IntegrationFactory.getInstance().addIntegrationProcessor(new GroovyObjectCBP(), true);
  }
  
  public byte[] process(ClassLoader cl, String classResourceName, byte[] bytes)
  {
    // Null input also passes through unchanged, so super.process is reached only for non-null
    // bytes that contain the field name somewhere.
    if (bytes == null || MiscUtil.indexOf(bytes, CALL_SITE_ARRAY_BYTES) == -1) 
    {
      return bytes; // no callSiteArray, then no need to process
    }
    
    return super.process(cl, classResourceName, bytes);
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    if (JavassistUtil.hasDeclaredField(ctClass, "$callSiteArray") &&
        implementsGroovyObject(ctClass) &&
        !JavassistUtil.hasDeclaredMethod(ctClass, "__$swapInit")) 
    {
      CtConstructor cinit = ctClass.getClassInitializer();
      if (cinit != null)
      {
        // insertBefore places the assignment ahead of all existing initializer code, so that code
        // always starts with the array set to null.
        cinit.insertBefore("$callSiteArray = null;");
      }
    }
  }

  private boolean implementsGroovyObject(CtClass ctClass)
  {
    try
    {
      // A NotFoundException, or any RuntimeException from the hierarchy lookup, makes the answer
      // false, and the class is then left unmodified.
      return JavassistUtil.implementsInterface(ctClass, "groovy.lang.GroovyObject");
    }
    catch (NotFoundException e)
    {
      return false;
    }
    catch (RuntimeException e)
    {
      // only the first failure is logged
      if (logFirst)
      {
        logFirst = false;
        LoggerFactory.getLogger("Groovy").warn("Is groovy check on {} failed", ctClass.getName(), e);
      }
      
      return false;
    }
  }
  
  public boolean acceptPathAsClass(final String path)
  {
    return true;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl)
  {
    return CachingPolicy.NEVER;
  }

}
