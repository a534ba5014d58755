/*
 * Reports the IDE build as "major.minor" taken from the build components; for example, components
 * {173, 3727} give "173.3727". If that fails, the baseline version alone is returned.
 */
package com.talnolio.javarebel.idea.plugin.version;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;

public class BuildNumberUtils17 implements BuildNumberUtils {

  @Override
  public String getBuildNumber() {
    BuildNumber build = ApplicationInfo.getInstance().getBuild();

    try {
      int[] components = build.getComponents();
      // Fewer than two components throw an index exception, which is caught below.
      return String.format("%d.%d", components[0], components[1]);
    }
    catch (Exception ex) {
      return String.valueOf(build.getBaselineVersion());
    }
  }

  public static boolean isSupported() {
    try {
      // Reflection lets callers pick this implementation only where BuildNumber declares
      // getComponents.
      BuildNumber.class.getDeclaredMethod("getComponents");
      return true;
    }
    catch (NoSuchMethodException ex) {
      return false;
    }
  }

}
