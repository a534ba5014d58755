package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;
import com.talnolio.javarebel.idea.plugin.gradle.GradleUtils;

/**
 * Answers questions about the version of the running IDE, by its build number.
 */
public class IntellijVersionUtil {

  /** Baseline of the 2017.1 builds; from there on Gradle tasks run through GradleUtils17. */
  private static final int IJ_2017_1_BASELINE = 171;

  /** Baseline of the 2020.2 builds. */
  private static final int IJ_2020_2_BASELINE = 202;

  private static GradleUtils gradleUtils;

  private IntellijVersionUtil() {
  }

  private static BuildNumber currentBuild() {
    return ApplicationInfo.getInstance().getBuild();
  }

  public static boolean isIntellij20_2orNewer() {
    return currentBuild().getBaselineVersion() >= IJ_2020_2_BASELINE;
  }

  /**
   * True when the running build is newer than the given build string, e.g. "232.0.0".
   */
  public static boolean isNewerThan(String build) {
    return currentBuild().compareTo(BuildNumber.fromString(build)) > 0;
  }

  /**
   * The Gradle helper that fits the running IDE. It is loaded by name, because it links against the
   * Gradle plug-in, which may be absent.
   */
  public static synchronized GradleUtils getGradleUtils() {
    if (gradleUtils == null) {
      String className = currentBuild().getBaselineVersion() >= IJ_2017_1_BASELINE
          ? "com.talnolio.javarebel.idea.plugin.gradle.GradleUtils17"
          : "com.talnolio.javarebel.idea.plugin.gradle.GradleUtils14";
      try {
        gradleUtils = (GradleUtils) Class.forName(className).getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Gradle support is not available: " + className, e);
      }
    }
    return gradleUtils;
  }
}
