/*
 * Bytecode hook for the older runtime. transform copies the requested slice of class bytes. A
 * configuration processor registered under the slash-form name may rewrite them first. The result
 * then always goes through SDKIntegrationImpl.runBytecodeProcessors.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.BuiltInIntegrations;
import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.ReloadException;
import com.talnolio.javarebel.Logger2;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * JavaRebel runtime initialization.
 */
public class RuntimeInstall {
  private static boolean preinited = false;

  public static byte[] transform(ClassLoader loader, String className, byte[] orig, int off, int len) {
    
    // The flag is set before Logger2.init is called, so a transform call made during that init
    // does not start it again.
    if (!preinited) {
      preinited = true;
      Logger2.init();
    }
    // Is it one of the config classes?

    try {
      // The name is put in slash form to match the map keys, so "a.b.C" becomes "a/b/C".
      className = className.replace('.', '/');

      // Copies orig from off through off+len, so processors get an array of exactly len bytes and
      // orig is left unchanged.
      byte[] classfile = new byte[len];
      System.arraycopy(orig, off, classfile, 0, len);

      if (BuiltInIntegrations.processorsByClassName.containsKey(className)) {
          RebelLog.log("JavaRebel: Found configuration class " + className + ". Starting configuring ...");
          classfile = ((ClassBytecodeProcessor)BuiltInIntegrations.processorsByClassName.get(className)).process(loader, className, classfile);
      }
      return SDKIntegrationImpl.runBytecodeProcessors(loader, className, classfile);
    } catch (Throwable _e) {
      throw ReloadException.wrap(_e);
    }
  }

}
