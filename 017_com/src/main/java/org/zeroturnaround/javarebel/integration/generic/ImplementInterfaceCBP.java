/*
 * Makes the processed class implement a given interface. If the given type is not an interface, it
 * logs a warning and changes nothing. If the class already declares an interface with the same
 * name, it returns. Otherwise it adds the interface, looked up in the pool by name. Instances come
 * only from getInstance, since the constructor is private.
 */
package org.zeroturnaround.javarebel.integration.generic;

import com.talnolio.javarebel.LoggerNames;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ImplementInterfaceCBP extends JavassistClassBytecodeProcessor {
  private static Logger log = LoggerFactory.getLogger(LoggerNames.forClass(ImplementInterfaceCBP.class));
  private final Class interfaceToImplement;

  private ImplementInterfaceCBP(Class interfaceToImplement) {
    this.interfaceToImplement = interfaceToImplement;
  }

  public static JavassistClassBytecodeProcessor getInstance(Class interfaceToImplement) {
    return new ImplementInterfaceCBP(interfaceToImplement);
  }

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    if (!interfaceToImplement.isInterface()) {
      log.warn("Trying to make class implement a non interface " + interfaceToImplement.getName());
      return;
    }
    // Only interfaces the class declares directly are compared. One inherited through a superclass
    // is not seen here and gets added again.
    CtClass[] interfaces = cc.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      if(interfaceToImplement.getName().equals(interfaces[i].getName())) {
        return;
      }
    }
    cc.addInterface(pool.get(interfaceToImplement.getName()));
  }
}
