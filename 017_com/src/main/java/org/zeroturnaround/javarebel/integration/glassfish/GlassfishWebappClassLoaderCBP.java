/*
 * Rewrites a webapp class loader's bytecode with Javassist: it sets a started flag around the
 * inherited find-class processing, serves findLoadedResource through findResource, and makes
 * repository and jar additions call reinitializeClassLoader on the loader first.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class GlassfishWebappClassLoaderCBP extends FindClassClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ct) throws Exception {
    CtConstructor[] ctors = ct.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      ctors[i].insertAfter("$0.started = true;");
    }

    // The true assignment is appended before the inherited processing and the false one after it,
    // so every constructor's last appended statement resets started to false.
    super.process(pool, cl, ct);

    for (int i = 0; i < ctors.length; i++) {
      ctors[i].insertAfter("$0.started = false;");
    }

    // Opens a stream on the URL from findResource for the requested name ($1); returns null when
    // nothing is found or opening fails.
    ct.getDeclaredMethod("findLoadedResource").setBody("{   java.net.URL url = findResource($1);  try {    return url != null ? url.openStream() : null;  } catch (java.io.IOException e) {    return null;  }}");

    // Must precede processReinit so the inserted code can name IntegrationFactory unqualified.
    pool.importPackage("org.zeroturnaround.javarebel");
    processReinit(pool, ct);
  }

  // Each hooked method is optional; missing ones are skipped.
  private void processReinit(ClassPool pool, CtClass ct) throws CannotCompileException {
    try {
      CtMethod m = ct.getDeclaredMethod("addRepository", new CtClass[] { pool.get("java.net.URL") });
      m.insertBefore("{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
    }
    try {
      CtMethod m = ct.getDeclaredMethod("addRepository", new CtClass[] { pool.get("java.lang.String"), pool.get("java.io.File") });
      m.insertBefore("{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
    }
    try {
      // Looked up by name only, so any parameter list matches.
      CtMethod m = ct.getDeclaredMethod("addJar");
      m.insertBefore("{  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
    }

  }

}
