package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * A {@link JavassistUtil.MethodCallReplaceEditor} that warns when an instrumented method does not
 * hold the expected number of calls to replace, so an instrumentation silently ignored by a changed
 * library version shows in the log.
 */
class ValidatingMethodCallReplaceEditor extends JavassistUtil.MethodCallReplaceEditor {
  private final String methodName;
  private final int expectedCount;
  private int count;

  ValidatingMethodCallReplaceEditor(String methodName, String replacement, int expectedCount) {
    super(methodName, replacement);
    this.methodName = methodName;
    this.expectedCount = expectedCount;
  }

  @Override
  protected void replaced() {
    count++;
  }

  @Override
  public boolean doit(CtClass clazz, MethodInfo minfo) throws CannotCompileException {
    count = 0;
    boolean edited = super.doit(clazz, minfo);
    if (count != expectedCount) {
      LoggerFactory.getLogger("Javassist").warn("Expected {} call(s) of {} in {}.{} but replaced {}",
          expectedCount, methodName, clazz.getName(), minfo.getName(), count);
    }
    return edited;
  }
}
