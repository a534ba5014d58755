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
}
