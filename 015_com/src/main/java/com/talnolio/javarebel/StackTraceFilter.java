/*
 * Hides frames of the reloading machinery from stack traces and restores readable class and method
 * names. Boot-class processors installed by addBootClassProcessors inject calls into Throwable,
 * Thread, ThreadInfo, StackTraceElement and the StackWalker classes, and these calls reach the
 * public methods here at run time. Arrays go through filterStackTrace, which walks a trace from
 * its outermost frame inward. StackWalker frames go one at a time through filterNextFrame, whose
 * int state carries across the calls for one frame request. Most checks do nothing until
 * VmBooted.booted is set, and no reflection invoker is recognised while ReloadState.beforeReload()
 * is true.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.Forward;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ThreadInfoFilter;

import java.lang.StackWalker.StackFrame;
import java.util.LinkedList;
import java.util.List;

import org.zeroturnaround.javarebel.Integration;

public class StackTraceFilter {
  /**
   * Bits of the filterNextFrame state: SKIPPING is set once the leading run of reflection frames
   * has ended, and MARKED once at least one frame was skipped after that.
   */
  private static final int SKIPPING_FLAG = 0x01;
  private static final int MARKED_FLAG = 0x02;

  public static void addBootClassProcessors(Integration integration) {
    integration.addBootClassProcessor(Throwable.class.getName(), new ThrowableProcessor());
    integration.addBootClassProcessor("java.lang.StackStreamFactory$CallerClassFinder", new CallerClassFinderProcessor());
    // Throwable and the caller-class finder are always instrumented; the remaining processors are
    // added only when this flag holds.
    if (RebelFlags.isTransformStackTrace()) {
      integration.addBootClassProcessor(StackTraceElement.class.getName(), new StackTraceElementProcessor());

      integration.addBootClassProcessor(Thread.class.getName(), new ThreadProcessor());
      integration.addBootClassProcessor("java.lang.management.ThreadInfo", new ThreadInfoProcessor());

      integration.addBootClassProcessor("java.lang.StackStreamFactory$StackFrameTraverser", new StackFrameTraverserProcessor());

      integration.addBootClassProcessor("java.lang.StackFrameInfo", new StackFrameInfoProcessor());
      integration.addBootClassProcessor("java.lang.StackWalker", new StackWalkerProcessor());
      integration.addBootClassProcessor("java.lang.StackWalker$StackFrameImpl", new StackWalkerFrameImplProcessor());
    }
  }

  /**
   * Filters each of the given stack traces.
   * 
   * @param trace the unfiltered traces
   * @return the filtered traces
   */
  public static StackTraceElement[][] filterStackTrace(StackTraceElement[][] trace) {
    if (!RebelFlags.isTransformStackTrace())
      return trace;
    if (trace == null)
      return null;
    // null stack traces should not be filtered
    StackTraceElement[][] result = new StackTraceElement[trace.length][];
    for (int i = 0; i < trace.length; i++)
      result[i] = filterStackTrace(trace[i]);
    return result;
  }

  /**
   * Filters the stack trace.
   * 
   * @param trace the unfiltered trace
   * @return the filtered trace
   */
  public static StackTraceElement[] filterStackTrace(StackTraceElement[] trace) {
    if (!RebelFlags.isTransformStackTrace())
      return trace;
    if (trace == null)
      return null;
    // null stack traces should not be filtered

    boolean skippingReflectionInvocations = false;
    // skipped holds frames between a reflective invoker and the frame named skipMethodName.
    // markerBefore makes the next frame start such a skip even when it is not an invoker itself.
    boolean markerBefore = false;
    String skipMethodName = "";
    LinkedList<StackTraceElement> result = new LinkedList<StackTraceElement>();
    LinkedList<StackTraceElement> skipped = new LinkedList<StackTraceElement>();
    // Walks from the outermost frame toward index 0. addFirst keeps the result in the original
    // innermost-first order, and trace[i - 1] is the frame called by element.
    for (int i = trace.length - 1; i > -1; i--) {
      StackTraceElement element = trace[i];

      StackTraceElement prevElement = null;
      if ((i - 1) >= 0)
        prevElement = trace[i - 1];

      String declaringClass = element.getClassName();
      String methodName = element.getMethodName();
      int lineNumber = element.getLineNumber();

      // frames on JRebel's synthetic line numbers are marked when the next frame belongs to a lambda form,
      // and dropped unless the next frame is a reflection invoker
      if (Debug.isLambdaFormMarkingEnabled() && isJRebelLine(lineNumber) && prevElement != null && isLambdaFormClass(prevElement.getClassName())) {
        markerBefore = true;
        result.addFirst(element);
        continue;
      } else if (isJRebelLine(lineNumber) && prevElement != null && !isReflectionInvoker(prevElement.getMethodName())) {
        // The innermost frame (i = 0) has no callee, so it is never dropped here.
        continue;
      } else if (skippingReflectionInvocations) {
        // skip over intermediate invocations
        if (skipMethodName.equals(methodName)) {
          // the actual frame to skip
          skipped.clear();
          // The matching frame ends the skip and is then handled by the checks below like any
          // other frame.
          skippingReflectionInvocations = false;
        } else {
          skipped.add(element);
          continue;
        }
      }

      // reflective call: skip up to the frame that repeats the caller's method name
      if ((isReflectionInvoker(methodName) || markerBefore) && !result.isEmpty()) {
        // The frame just added, the invoker's caller, is taken back out and its method name
        // becomes the target. Example, outermost first: A.run, R.invokeWithArgs, X.helper, B.run
        // leaves only B.run in place of all four, and the invoker itself is never stored. With
        // nothing collected yet, an invoker is treated as an ordinary frame.
        StackTraceElement filterStart = result.removeFirst();
        skipMethodName = filterStart.getMethodName();
        skippingReflectionInvocations = true;
        markerBefore = false;
        skipped.add(filterStart);
      } else if (!isFilteredFrame(declaringClass, methodName)) {
        // Elements are changed in place, so the caller's array sees the new names too. A failing
        // reflective write leaves that element's name as it was.
        try {
          // replace class names where needed
          if (MethodNames.hasMethodSuffix(declaringClass))
            StackTraceElementFields.declaringClassField.set(element, replaceClassName(declaringClass));

          // replace clinit's
          methodName = checkAndReplaceMethodName(methodName);
          // Identity comparison is enough: checkAndReplaceMethodName returns its argument itself
          // unless it substitutes <clinit>.
          if (element.getMethodName() != methodName)
            StackTraceElementFields.methodNameField.set(element, methodName);
        } catch (Exception ignore) {
        }

        result.addFirst(element);
      }
    }
    // Restored in their original order; the target's caller frame is part of skipped, but the
    // invoker frame is not.
    if (skippingReflectionInvocations) {
      // no requested method name found
      for (StackTraceElement element : skipped) {
        result.addFirst(element);
      }
    }

    // iteration finished
    if (result.size() == 0) {
      // if nothing is left, return the stack trace unfiltered
      return trace;
    } else {
      return result.toArray(new StackTraceElement[result.size()]);
    }
  }

  /**
   * After boot, a StackWalker frame is hidden when it is a reflective invoker or a filtered frame.
   * It is also hidden when ReloadState.beforeReload() is false and the frame sits on one of the
   * synthetic line numbers.
   */
  private static boolean shouldSkipFrame(StackFrame frame) {
    if (!VmBooted.booted) {
      return false;
    }
    return isReflectionInvoker(frameMethodName(frame)) || isFilteredFrame(frame.getClassName(), frameMethodName(frame))
        || (!ReloadState.beforeReload() && isJRebelLine(frameLineNumber(frame)));
  }

  /**
   * Called once per raw frame until it returns -1; the returned state is passed back in, starting
   * from 0. Leading frames of reflection or lambda-form classes are buffered as they come; after
   * them, skipped frames only set MARKED, and the first kept frame is appended and ends the call.
   * If something was skipped and that frame's method is not invoke, the buffered leading frames
   * are dropped first. Example: jdk.internal.reflect.X gives buffer [X] and state 0; a hidden
   * frame gives state 3; com.Foo.baz then leaves [baz] and returns -1.
   */
  public static int filterNextFrame(List<StackFrame> buffer, StackFrame frame, int state) {
    if ((state & SKIPPING_FLAG) == 0) {
      if (frame != null && isReflectionClass(frame.getClassName())) {
        buffer.add(frame);
        return state;
      }

      state |= SKIPPING_FLAG;
    }

    if (frame != null && shouldSkipFrame(frame)) {
      // Keep state, but mark as having skipped something
      return state | MARKED_FLAG;
    } else if (frame != null && (state & MARKED_FLAG) != 0 && !"invoke".equals(frameMethodName(frame))) {
      buffer.clear();
    }
    // A null frame is appended and ends the call the same way as a kept frame.
    buffer.add(frame);

    return -1;
  }

  /**
   * Frames that cannot report a method name get "???", which matches none of the invoker or
   * internal-method patterns.
   */
  private static String frameMethodName(StackFrame frame) {
    try {
      return frame.getMethodName();
    } catch (UnsupportedOperationException e) {
      return "???";
    }
  }

  /**
   * Gives -1 for frames without line information, which lies outside the range isJRebelLine
   * checks.
   */
  private static int frameLineNumber(StackFrame frame) {
    try {
      return frame.getLineNumber();
    } catch (UnsupportedOperationException e) {
      return -1;
    }
  }

  private static boolean isJRebelLine(int lineNumber) {
    return lineNumber >= 65531 && lineNumber <= 65535;
  }

  private static boolean isReflectionInvoker(String methodName) {
    // While this is true, no method counts as an invoker; afterwards, names starting with
    // invokeWith and the three invokeNewConstructor variants do.
    if (ReloadState.beforeReload())
      return false;

    return methodName.startsWith("invokeWith") || "invokeNewConstructorOneParam".equals(methodName)
        || "invokeNewConstructorNoParams".equals(methodName) || "invokeNewConstructor".equals(methodName);
  }

  /**
   * After boot, frames of the forwarding classes are hidden, and so are frames whose method is
   * null or carries one of the internal prefixes. An ordinary method is hidden only when it is
   * Throwable.<init> and JavaVersionCheck.hideThrowableInit() holds.
   */
  private static boolean isFilteredFrame(String declaringClass, String methodName) {
    if (!VmBooted.booted)
      return false;

    if (isIgnoredClass(declaringClass))
      return true;
    if (methodName != null && !isInternalMethod(methodName))
      return JavaVersionCheck.hideThrowableInit() &&
          Throwable.class.getName().equals(declaringClass) && "<init>".equals(methodName);
    return true;
  }

  public static boolean isIgnoredClass(String declaringClass) {
    if (!VmBooted.booted)
      return false;

    return ArrayForwarder.class.getName().equals(declaringClass)
        || Forward.class.getName().equals(declaringClass)
        // By name: the forwarder extends the JDK 8 reflection accessors and is not compiled here.
        || "com.talnolio.jrebelbase.facade.ReflectionForwarder".equals(declaringClass)
        || ThreadInfoFilter.class.getName().equals(declaringClass);
  }

  private static boolean isInternalMethod(String methodName) {
    return methodName.startsWith("_jr$ig$") || methodName.startsWith("_jr$ip$")
        || methodName.startsWith("_jr$jni$") || methodName.startsWith("_jr$jnim$");
  }

  /**
   * Maps the two generated static-initializer names back to <clinit>. Any other name is returned
   * as the same reference, which filterStackTrace relies on.
   */
  public static String checkAndReplaceMethodName(String methodName) {
    if ("_jr$$iniF".equals(methodName) || "_jr$$rebel_clinit".equals(methodName))
      return "<clinit>";

    return methodName;
  }

  public static String replaceClassName(String declaringClass) {
    return MethodNames.stripMethodSuffix(declaringClass);
  }

  /**
   * Matches classes under jdk.internal.reflect. and lambda-form classes; filterNextFrame buffers
   * these when they lead a walk.
   */
  private static boolean isReflectionClass(String className) {
    return className.startsWith("jdk.internal.reflect.") || isLambdaFormClass(className);
  }

  /**
   * Examples: java.lang.invoke.LambdaForm$MH matches by prefix and
   * java.lang.invoke.DirectMethodHandle$Holder by suffix, but java.lang.invoke.MethodHandle does
   * not.
   */
  private static boolean isLambdaFormClass(String className) {
    return className.startsWith("java.lang.invoke.") && (className.startsWith("java.lang.invoke.LambdaForm$") || className.endsWith("$Holder"));
  }
}
