/*
 * Rewrites stack traces to drop some frames and to restore renamed class and method names. When
 * the transform flag is off or ActiveProbe reports active, arrays pass through untouched. The
 * two-dimensional overload runs the one-dimensional one on each inner trace, and each kept frame
 * is rebuilt as a new StackTraceElement.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

public class StackTraceFilter {
  public static StackTraceElement[][] filterStackTrace(StackTraceElement[][] stackTraceElements) {
    if (!FeatureFlags.isTransformStackTrace() || ActiveProbe.isActive()) {
      return stackTraceElements;
    }

    if (stackTraceElements == null) {
      return null;
    }

    StackTraceElement[][] rv = new StackTraceElement[stackTraceElements.length][];
    for (int i = 0; i < stackTraceElements.length; i++) {
      rv[i] = filterStackTrace(stackTraceElements[i]);
    }
    return rv;
  }

  public static StackTraceElement[] filterStackTrace(StackTraceElement[] stackTraceElements) {
    if (!FeatureFlags.isTransformStackTrace() || ActiveProbe.isActive()) {
      return stackTraceElements;
    }

    if (stackTraceElements == null) {
      return null;
    }

    List tmp = new ArrayList(stackTraceElements.length);
    for (int i = 0; i < stackTraceElements.length; i++) {
      StackTraceElement st = stackTraceElements[i];
      if (st == null) {
        tmp.add(null);
        continue;
      }

      String className = st.getClassName();
      String methodName = st.getMethodName();
      int lineNumber = st.getLineNumber();
      boolean topMostElement = (i == 0);
      if (methodName == null) {
        continue;
      }

      // Frames after the first are dropped when their class has the alias marker or their line
      // number is one of isRebelLineNumber's values, but only once some entry has already been
      // kept.
      if (!topMostElement && !tmp.isEmpty() && (RebelNames.hasAliasMarker(className) || isRebelLineNumber(lineNumber))) {
        continue;
      }

      // A top frame whose line number is one of those values keeps its raw names. Every other kept
      // frame has markers stripped, the text from "__RS__" on cut off, and the class-init alias
      // mapped to <clinit>.
      if (!topMostElement || !isRebelLineNumber(lineNumber)) {
        if (RebelNames.hasMethodMarker(className)) {
          className = RebelNames.stripMarkers(className);
          if (RebelNames.hasRsSuffix(methodName)) {
            methodName = methodName.substring(0, methodName.indexOf("__RS__"));
          } else if (RebelNames.isPythonInit(methodName)) {
            methodName = "<init>";
          }
        }

        if ("__rebel_clinit".equals(methodName)) {
          methodName = "<clinit>";
        }
      }

      tmp.add(new StackTraceElement(className, methodName, st.getFileName(), lineNumber));
    }

    return (StackTraceElement[]) tmp.toArray(new StackTraceElement[tmp.size()]);
  }

  private static boolean isRebelLineNumber(int lineNumber) {
    return (lineNumber >= 50001 && lineNumber <= 50003) || lineNumber == 65531 || lineNumber == 65532
        || lineNumber == 65533;
  }
}
