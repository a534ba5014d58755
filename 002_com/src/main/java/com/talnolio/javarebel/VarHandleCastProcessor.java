/*
 * Prefixes each declared method of a var handle class with a guard that applies once the VM is
 * booted and the handle's defining class is reloadable. Unless a reload is pending, the handle's
 * static receiver type is updated. Then the leading arguments are passed through
 * ReflectionFacade.cast against the handle's fieldType. Methods that call operationNotSupported
 * are left untouched.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class VarHandleCastProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // The inserted source names ReloaderFactory without a package, and this import lets that
    // resolve.
    cp.importPackage("org.zeroturnaround.javarebel");
    for (CtMethod m : cc.getDeclaredMethods()) {
      if (JavassistUtil.callsMethod(m, "operationNotSupported")) {
        continue;
      }

      // The var handle is taken to be the last parameter. For a three-parameter method, ioffset is
      // 3 and the guard reads $3.
      int ioffset = m.getParameterTypes().length;
      // Only the arguments before the handle are cast. With three parameters both $1 and $2 are
      // cast against $3.fieldType, with two only $1, and with one only the receiver update runs.
      // The casts' results are not stored.
      m.insertBefore(
                      "if (" + VmBooted.class.getName() + ".booted && ReloaderFactory.getInstance().isReloadableClass($" + ioffset + ".getDefiningClass())) {" +
                              "  if (!" + ReloadState.class.getName() + ".beforeReload()) {" +
                              "     " + VarHandleUtil.class.getName() + ".updateStaticReceiverType($" + ioffset + ");" +
                              "  }" +

                              (m.getParameterTypes().length >= 2 ? ReflectionFacade.class.getName() + ".cast($" + ioffset + ".fieldType, $1);" : "") +
                              (m.getParameterTypes().length >= 3 ? ReflectionFacade.class.getName() + ".cast($" + ioffset + ".fieldType, $2);" : "") +
                              "}");
    }
  }
}
