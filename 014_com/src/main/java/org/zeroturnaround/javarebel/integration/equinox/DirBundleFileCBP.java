/*
 * Ensures the processed class has a constructor taking a single java.io.File, adding one that
 * delegates to this(basefile, false) when none is declared. The java.io.File class is loaded once
 * through classForName and cached in a static field; only its name is read, to fetch the matching
 * CtClass from the pool.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DirBundleFileCBP extends JavassistClassBytecodeProcessor  {

  static Class fileClass;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception
  {
    cp.importPackage("java.io");
    
    try {           
      // getDeclaredConstructor throws NotFoundException when no (File) constructor exists; if one
      // already exists the class is left unchanged.
      ct.getDeclaredConstructor(new CtClass[] { cp.get(((fileClass == null) ? (fileClass = classForName("java.io.File") ) : fileClass).getName()) } );                    
    } catch (NotFoundException e) {
      
        ct.addConstructor(CtNewConstructor.make(" public DirBundleFile(File basefile) throws IOException {"  +
                                                "         this(basefile, false);"    +
                                                "                                   }", ct));
    }
  }
  
  static 
  Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
