/*
 * Holds the static method that code injected by LiquibaseCBP calls.
 */
package org.zeroturnaround.javarebel.integration.liquibase;

import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.PropertiesVersionDetector;
import org.zeroturnaround.javarebel.util.VersionStats;

public class LiquibaseVersionDetector {

	public static void detectVersion(Class<?> klass) {
		// Reads build.version from buildinfo.properties located through klass, keeps only major
		// and minor, and reports it as liquibase.
		MajorMinorOnlyFrameworkVersion version = new MajorMinorOnlyFrameworkVersion(
				new PropertiesVersionDetector(klass, "buildinfo.properties", "build.version"));
		new VersionStats("liquibase", version).report();
	}

}
