/*
 * Instruments java.lang.Throwable. It always adds jrGetStackTrace through the StackTraceSource
 * interface, which reads at most a given number of elements. When stack trace transformation is
 * on, it also filters the internal stack trace and the one returned by getOurStackTrace. In that
 * case it also makes getStackTraceDepth report the filtered length.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.StackTraceSource;
import com.talnolio.jrebelbase.VmBooted;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ThrowableProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    // jrGetStackTrace doubles as the marker of a processed class, so a second pass returns at
    // once.
    if (JavassistUtil.hasDeclaredMethod(clazz, "jrGetStackTrace"))
      return; // already processed

    addJrGetStackTraceMethod(cp, clazz);
    if (RebelFlags.isTransformStackTrace()) {
      instrumentInternalStackTrace(clazz);
      instrumentGetOurStackTrace(clazz);
    }
  }

  /**
   * The method is skipped when either accessor it calls is absent. Example: depth 40 and maxDepth
   * 10 give elements 0 to 9, while maxDepth 100 gives all 40. maxDepth must not be negative,
   * because the minimum becomes an array size.
   */
  private void addJrGetStackTraceMethod(ClassPool cp, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Add an interface and a method that reads a stack trace of bounded depth.
    CBPs.process(cp, clazz)
        .skipIfNoMethod("getStackTraceDepth")
        .skipIfNoMethod("getStackTraceElement")
        .addInterface(StackTraceSource.class)
        .addMethod("public StackTraceElement[] jrGetStackTrace(int maxDepth) {" +
                   "  int depth = Math.min(getStackTraceDepth(), maxDepth);" +
                   "  StackTraceElement[] st = new StackTraceElement[depth];" +
                   "  for (int i = 0; i < depth; ++i) {" +
                   "    st[i] = getStackTraceElement(i);" +
                   "  }" +
                   "  return st;" +
                   "}");
  }

  /**
   * Each getStackTrace call made inside getInternalStackTrace is filtered by
   * InternalStackTraceEditor; a Throwable without that method is left unchanged.
   */
  private void instrumentInternalStackTrace(CtClass clazz) throws NotFoundException, CannotCompileException {
    // Filter the stack trace used by getInternalStackTrace.
    try {
      clazz.getDeclaredMethod("getInternalStackTrace").instrument(new InternalStackTraceEditor(this));
    } catch (NotFoundException ignored) {
    }
  }

  private void instrumentGetOurStackTrace(CtClass clazz) throws NotFoundException, CannotCompileException {
    // Filter the stack trace returned by getOurStackTrace.
    try {
      // Filtering waits for VmBooted.booted, so traces taken before boot come back unfiltered.
      clazz.getDeclaredMethod("getOurStackTrace")
        .insertAfter("if (" + VmBooted.class.getName() + ".booted) " +
                     "  $_ = " + StackTraceFilter.class.getName() + ".filterStackTrace($_);");

      // Make the depth match the filtered stack trace
      CtMethod depth = JavassistUtil.getDeclaredMethod(clazz, "getStackTraceDepth");
      // A native getStackTraceDepth is left untouched. Otherwise the depth equals the filtered
      // length, so index-based reads stay within the filtered array.
      if (depth != null && !Modifier.isNative(depth.getModifiers())) {
        depth.setBody("return getOurStackTrace().length;");
      }
    } catch (NotFoundException ignored) {
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    // Cached under the transform flag, since it decides whether the filtering steps are added.
    return CachingPolicy.keyOnFlags(RebelFlags.isTransformStackTrace());
  }

}
