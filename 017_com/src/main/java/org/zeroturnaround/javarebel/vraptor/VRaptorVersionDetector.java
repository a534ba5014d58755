/*
 * Reports the framework version through VersionStats under the name "vraptor". The version is read
 * from Maven metadata for group br.com.caelum and artifact vraptor, located through the given
 * class, and is cut to major and minor only.
 */
package org.zeroturnaround.javarebel.vraptor;

import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;
import org.zeroturnaround.javarebel.util.VersionStats;

public class VRaptorVersionDetector extends FirstFoundVersionDetector {

	public VRaptorVersionDetector() {
		super(new FrameworkVersionDetector[] {});
	}

	public static void detectVersion(Class<?> vRaptorApi) {
		new VersionStats("vraptor", new MajorMinorOnlyFrameworkVersion(new MavenVersionDetector(vRaptorApi, "br.com.caelum", "vraptor"))).report();
	}
}
