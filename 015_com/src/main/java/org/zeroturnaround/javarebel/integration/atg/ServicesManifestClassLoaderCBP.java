/*
 * Makes ServicesManifestClassLoader implement RebelClassLoader by adding addIntoLocalPackages,
 * which merges the given package names into the loader's child-first prefixes.
 */
package org.zeroturnaround.javarebel.integration.atg;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.RebelClassLoader;

/**
 * <code>atg.adapter.gsa.ServicesManifestClassLoader</code> transformer.
 * It lets packages be appended to the child-first prefixes of the class loader.
 */
public class ServicesManifestClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {

    // Lets integration code reach this loader through the RebelClassLoader type.
    ct.addInterface(cp.get(RebelClassLoader.class.getName()));

    // Reads the current prefixes and passes them with the new names to appendPackages. The result
    // is stored only when it is non-null. The return value reports whether prefixes existed before
    // the call: two original prefixes give true, and null or empty give false.
    ct.addMethod(CtNewMethod.make(
      "public boolean addIntoLocalPackages(String[] packageNames) {" +
        "String[] orginal = getChildFirstPrefixes();" +
        "String[] withAppendPackages = appendPackages(orginal, packageNames);" +
        "if (withAppendPackages != null){ " +
          "setChildFirstPrefixes(withAppendPackages);" +
        "}" +
      "return orginal != null &&  orginal.length != 0;" +
      "}", ct
    ));
  }
}
