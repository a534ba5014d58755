/*
 * Rewrites stack traces when stack trace transformation is enabled; otherwise it returns them
 * unchanged. Each trace is walked from the outermost frame up and rebuilt in its original order.
 * Frames on marker lines are dropped unless their callee is an invoke helper. Frames of ignored
 * classes, with a null method name, or with _jr$ig$ or _jr$ip$ methods are dropped too. Kept
 * frames lose the magic class suffix and have generated initializer names renamed to <clinit>.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;
import java.util.Set;

public class StackTraceFilter {

  /**
   * @see  #filterStackTrace(java.lang.StackTraceElement[])
   */
  public static StackTraceElement[][] filterStackTrace(StackTraceElement[][] stacks) {
    if (!FeatureSettings.isTransformStackTrace()) {
      return stacks;
    }
    if (stacks == null) {
      return null;
    }
    // Each inner trace is filtered on its own into a new outer array.
    StackTraceElement[][] out = new StackTraceElement[stacks.length][];
    for (int i = 0; i < stacks.length; i++) {
      out[i] = filterStackTrace(stacks[i]);
    }
    return out;
  }

  /**
   * @see  #filterStackTrace(java.lang.StackTraceElement[][])
   */
  public static StackTraceElement[] filterStackTrace(StackTraceElement[] stack) {
    if (!FeatureSettings.isTransformStackTrace()) {
      return stack;
    }
    if (stack == null) {
      return null;
    }

    boolean ignoreReflection = false;
    String ignoreUntilMethod = "";

    LinkedList<StackTraceElement> fix = new LinkedList();
    LinkedList<StackTraceElement> ignored = new LinkedList();
    // Walking bottom-up while adding with addFirst keeps fix top-first. Example: given [a, b, c]
    // with b on a marker line and a not an invoke helper, the result is [a, c].
    for (int i = stack.length - 1; i > -1; i--) {

      StackTraceElement element = stack[i];
      StackTraceElement next = (i - 1 >= 0) ? stack[i - 1] : null;
      String className = element.getClassName();
      String methodName = element.getMethodName();
      int lineNumber = element.getLineNumber();
      boolean injectedLine = isInjectedLine(lineNumber);

      // next is the callee of element; the top frame has no callee, so a marker line there is
      // kept.
      if (injectedLine && next != null && !isReflectiveInvokeMethod(next.getMethodName())) {
        // injected line that is not followed by a reflective invocation -> dropped
        continue;

      } else {
        // While skipping, frames are parked in ignored until one has the caller's method name;
        // that frame ends the skip and is then handled normally.
        if (ignoreReflection) {
          if (ignoreUntilMethod.equals(methodName)) {
            ignoreReflection = false;
            ignored.clear();
          } else {
            ignored.add(element);
            continue;
          }
        }

        // An invoke helper takes its caller back out of fix and starts a skip. Example: c=run,
        // b=invokeWithNoParams, a=run yields [a]; if a were named foo, the skip stays open and [a,
        // c] comes back.
        if (isReflectiveInvokeMethod(methodName) && !fix.isEmpty()) {
          StackTraceElement top = fix.removeFirst();
          ignoreReflection = true;
          ignoreUntilMethod = top.getMethodName();
          ignored.add(top);

        } else {
          if (!isIgnoredClass(className) && methodName != null && !isJrMarkerMethod(methodName)) {

            if (MethodNameUtil.hasMagicSuffix(className)) {
              className = MethodNameUtil.stripMagicSuffix(className);
            }
            methodName = normalizeMethodName(methodName);
            StackTraceElement result = new StackTraceElement(className, methodName, element.getFileName(), lineNumber);
            fix.addFirst(result);
          }
        }
      }
    }
    // A skip still open at the end puts the parked frames back on top, in stack order.
    if (ignoreReflection) {
      // roll back and restore reflective method
      for (StackTraceElement element : ignored) {
        fix.addFirst(element);
      }
    }
    return fix.toArray(new StackTraceElement[fix.size()]);
  }


  /** Marker line numbers that are filtered from stack traces. */
  private static boolean isInjectedLine(int lineNumber) {
    return lineNumber == 65531
        || lineNumber == 65534
        || lineNumber == 65533
        || lineNumber == 65532;
  }

  private static boolean isReflectiveInvokeMethod(String methodName) {
    // Before any reload the helpers get no special handling.
    if (ReloadState.beforeReload()) {
      return false;
    }
    return "invokeWithParams2".equals(methodName)
        || "invokeWithNoParams".equals(methodName)
        || "invokeWithOneParam".equals(methodName)
        || "invokeNewConstructorOneParam".equals(methodName)
        || "invokeNewConstructorNoParams".equals(methodName)
        || "invokeNewConstructor".equals(methodName);
  }

  private static boolean isIgnoredClass(String className) {
    // Until boot completes, no class is dropped by name.
    if (!BootState.booted) {
      return false;
    }
    return ignoredClassNames.contains(className);
  }

  private static boolean isJrMarkerMethod(String methodName) {
    return methodName.startsWith("_jr$ig$") || methodName.startsWith("_jr$ip$");
  }

  private static String normalizeMethodName(String s) {
    return "_jr$$iniF".equals(s) || "_jr$$rebel_clinit".equals(s) ? "<clinit>" : s;
  }

  private static final Set<String> ignoredClassNames = new HashSetBase<String>();
  static {
    ignoredClassNames.add(ArrayRedirector.class.getName());
    ignoredClassNames.add(ReflectionForwarder.class.getName());
    ignoredClassNames.add(ThreadInfoHelper.class.getName());
  }
}
