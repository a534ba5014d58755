/*
 * Feature probes for WebSphere internals. Each method tests whether a server class, method
 * signature or field exists, either by loading through a ClassLoader or by looking it up in a
 * Javassist ClassPool. A failed lookup is turned into false instead of being thrown.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class WebsphereUtil {

  public static boolean hasNoEJBOrchestrator(ClassLoader cl) {
    return !hasEJBOrchestrator(cl);
  }

  public static boolean hasEJBOrchestrator(ClassLoader cl) {
    try {
      cl.loadClass("com.ibm.ws.metadata.ejb.EJBMDOrchestrator");
      return true;
    } catch(ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Every Exception is caught, so a missing class and a missing finishBMDInit both give false.
   * True needs the declared method that Javassist finds first under that name to take exactly four
   * parameters.
   */
  public static boolean hasWSHandlerResolver(ClassPool cp) {
    try {
      CtClass clazz = cp.get("com.ibm.ws.metadata.ejb.EJBMDOrchestrator");
      CtMethod m = clazz.getDeclaredMethod("finishBMDInit");
      return m != null && m.getParameterTypes().length == 4;
    } catch(Exception e) {
      return false;
    }
  }

  public static boolean hasEJBRuntime(ClassPool cp) {
    try {
      cp.get("com.ibm.ws.ejbcontainer.runtime.EJBRuntime");
      return true;
    } catch(NotFoundException e) {
      return false;
    }
  }

  public static boolean hasByteCodeMetaData(ClassPool cp) {
    try {
      cp.get("com.ibm.ws.metadata.ejb.ByteCodeMetaData");
      return true;
    } catch(NotFoundException e) {
      return false;
    }
  }

  public static boolean hasWCCMMetaDataWithEjbJarFile(ClassPool cp) {
    try {
      CtClass clazz = cp.get("com.ibm.ws.metadata.ejb.WCCMMetaData");
      clazz.getField("ejbJarFile");
      return true;
    } catch(NotFoundException e) {
      return false;
    }
  }

}
