/*
 * Makes createSerializable replace its first argument with ReloadVersions.getCurrentClass of that
 * argument before its own code runs.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadVersions;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SerializableClassProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // A class without createSerializable makes this throw NotFoundException; with overloads, only
    // the first one found is changed.
    CtMethod method = cc.getDeclaredMethod("createSerializable");
    
    String src = "$1 = " + ReloadVersions.class.getName() + ".getCurrentClass($1);";
    method.insertBefore(src);
  }

}
