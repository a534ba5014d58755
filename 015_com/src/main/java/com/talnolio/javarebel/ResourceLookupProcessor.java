package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <p>
 *  Modification in ClassLoader to work with JavaRebel: resources of its own
 *  packages are looked up through the defining or parent loader first.
 * <p>
 * 
 */
public class ResourceLookupProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {

    // Chooses between two generated bodies by whether cc itself declares a definingLoader field.
    // getDeclaredField doesn't see inherited fields.
    boolean definingLoaderPresent = true;
    try {
      cc.getDeclaredField("definingLoader");
    } catch (NotFoundException nfe) {
      definingLoaderPresent = false;
    }

    // Prefixes end in a slash, so com/talnolio/reloadx/A.class doesn't match. A null lookup
    // result falls through to the original body rather than returning null.
    cc.getDeclaredMethod("getResource").insertBefore(
            "if ($1 != null && "
            + "($1.startsWith(\"com/talnolio/reload/\") "
            + "|| $1.startsWith(\"com/talnolio/jrebelbase/\") "
            + "|| $1.startsWith(\"com/talnolio/javarebel/\"))) {"
            + (definingLoaderPresent ? "  java.net.URL result = definingLoader != null ? definingLoader.getResource(name) : ClassLoader.getSystemResource($1);"
                    : "  java.net.URL result = super.getResource($1);")
            + "  if (result != null)"
            + "    return result;"
            + "}");
    // Same rule for streams: a null name skips the block, and a null stream falls through to the
    // original code.
    cc.getDeclaredMethod("getResourceAsStream").insertBefore(
            "if ($1 != null && "
            + "($1.startsWith(\"com/talnolio/reload/\") "
            + "|| $1.startsWith(\"com/talnolio/jrebelbase/\") "
            + "|| $1.startsWith(\"com/talnolio/javarebel/\"))) {"
            + (definingLoaderPresent ? "  java.io.InputStream result = definingLoader != null ? definingLoader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream($1);"
                    : "  java.io.InputStream result = super.getResourceAsStream(name);")
            + "  if (result != null)"
            + "    return result;"
            + "}");

  }
}
