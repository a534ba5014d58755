/*
 * Builds the running IDE's version string by joining the baseline version and the result of
 * BuildNumber's getBuildNumber with a dot. For example, 145 and 258 give "145.258".
 */
package com.talnolio.javarebel.idea.plugin.version;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import java.lang.reflect.Method;

@NeededUntil(
	version = TestedIntelliJVersions.IJ_2016_2
)
public class BuildNumberUtils14 implements BuildNumberUtils {

	@Override
	public String getBuildNumber() {
		BuildNumber build = ApplicationInfo.getInstance().getBuild();
		try {
			// Resolved reflectively and only among methods declared on BuildNumber itself. A
			// lookup or invocation failure is rethrown as an unchecked RuntimeException.
			Method getBuildNumber = BuildNumber.class.getDeclaredMethod("getBuildNumber");
			return build.getBaselineVersion() + "." + getBuildNumber.invoke(build);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
