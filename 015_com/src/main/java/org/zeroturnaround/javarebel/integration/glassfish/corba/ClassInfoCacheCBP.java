/*
 * Appends to the target class's static initializer a call that registers its classData map with
 * GlassfishCorbaUtil. Entries for reloaded classes are then removed from that map.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassInfoCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
        CtBehavior ini = cc.getClassInitializer();
        // Placed after the initializer body so that classData already holds its map when it is
        // passed.
        ini.insertAfter(GlassfishCorbaUtil.class.getName() + ".clearClassInfoCache(classData);");
    }
}
