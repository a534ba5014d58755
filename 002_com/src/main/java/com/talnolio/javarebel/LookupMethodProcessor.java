/*
 * Patches lookup(Class, boolean) so that VersionFacade.getCurrentClass replaces its Class argument
 * before the body runs. Below Java 19 the body is first scanned with RemoveCallFinder. If that
 * scan finds no remove call, or on Java 19 and later, the original body is kept as __lookup and a
 * wrapper replaces it. When a remove call is present, only the argument swap is inserted.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.util.RebelGuard;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Patches lookup(Class, boolean) to resolve the current version of the class it is given.
 */
public class LookupMethodProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  public LookupMethodProcessor() {};

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CtMethod method = ct.getDeclaredMethod("lookup", cp.get(new String[] { Class.class.getName(), Boolean.TYPE.getName() }));

    // A one-element array lets RemoveCallFinder clear the flag from inside the editor. It starts
    // true, so Java 19 and later always take the wrapping path.
    final boolean[] hasRemove = new boolean[1];
    hasRemove[0] = true;
    if (EnvironmentUtil.getJavaVersion() < 19) {
      // This instrument pass only scans, since RemoveCallFinder replaces no expression.
      method.instrument(new RemoveCallFinder(this, hasRemove));
    }

    if (hasRemove[0]) {
      // keep the original body as __lookup and wrap it
      CtMethod rewritten = CtNewMethod.copy(method, "__" + method.getName(), ct, null);
      // The copy is taken before setBody, so __lookup keeps the unmodified body that both wrapper
      // branches call.
      ct.addMethod(rewritten);

      StringBuilder sb = new StringBuilder();
      sb.append("{");
      // While beforeReload() is true, the original body runs with the argument unchanged and
      // without RebelGuard.
      sb.append("  if (").append(ReloadState.class.getName()).append(".beforeReload()) {");
      sb.append("    return __").append(method.getName()).append("($$);");
      sb.append("  }");
      // $1 is swapped before the guarded call, so __lookup receives the current class.
      sb.append("  $1 = ").append(VersionFacade.class.getName()).append(".getCurrentClass($1);");
      sb.append("  ").append(RebelGuard.class.getName()).append(".enter();");
      sb.append("  try {");
      sb.append("    return __").append(method.getName()).append("($$);");
      sb.append("  } finally {");
      // exit sits in finally, so the guard is left even when __lookup throws.
      sb.append("    ").append(RebelGuard.class.getName()).append(".exit();");
      sb.append("  }");
      sb.append("}");

      method.setBody(sb.toString());
    } else {
      // With remove present, no copy or guard is added; only the argument is replaced.
      method.insertBefore("$1 = " + VersionFacade.class.getName() + ".getCurrentClass($1);");
    }
  }
}
