package org.zeroturnaround.javarebel.reporting.model;

/**
 * Immutable holder of four strings. Any of them may be null, and the no-argument constructor sets
 * all four to null.
 */
public class JRebelMetadata {

	public final String core;

	public final String version;

	public final String buildCommitId;

	public final String logLevel;

	public JRebelMetadata() {
		this(null, null, null, null);
	}

	public JRebelMetadata(String core, String version, String buildCommitId, String logLevel) {
		this.core = core;
		this.version = version;
		this.buildCommitId = buildCommitId;
		this.logLevel = logLevel;
	}

	/**
	 * The version of the JVM this process runs on.
	 */
	public String getVmVersion() {
		return System.getProperty("java.vm.version");
	}

	/**
	 * The Groovy version on the application class path, null when Groovy is not there.
	 */
	public String getGroovyVersion() {
		return getImplementationVersion("groovy.lang.GroovySystem");
	}

	/**
	 * The JBoss Modules version on the application class path, null when it is not there.
	 */
	public String getJBossModulesVersion() {
		return getImplementationVersion("org.jboss.modules.Main");
	}

	private static String getImplementationVersion(String className) {
		try {
			Package p = Class.forName(className, false, ClassLoader.getSystemClassLoader()).getPackage();
			return p == null ? null : p.getImplementationVersion();
		} catch (ClassNotFoundException | LinkageError | SecurityException e) {
			return null;
		}
	}
}
