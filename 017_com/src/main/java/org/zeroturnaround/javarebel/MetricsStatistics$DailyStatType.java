/*
 * Defines a closed set of four stat-type constants that serve as keys for daily metric lookups.
 */
package org.zeroturnaround.javarebel;

/***
 * Enum-like class
 */
public final class MetricsStatistics$DailyStatType {

	/**
	 * Label returned by toString; equals is not overridden, so constants compare by identity.
	 */
	private final String name;
	public static final MetricsStatistics$DailyStatType STARTUP = new MetricsStatistics$DailyStatType("STARTUP");
	public static final MetricsStatistics$DailyStatType RELOAD = new MetricsStatistics$DailyStatType("RELOAD");
	public static final MetricsStatistics$DailyStatType LEGACY_STARTUP = new MetricsStatistics$DailyStatType("LEGACY_STARTUP");
	public static final MetricsStatistics$DailyStatType LEGACY_RELOAD = new MetricsStatistics$DailyStatType("LEGACY_RELOAD");
	
	private MetricsStatistics$DailyStatType(String name) {
	//To prevent instantiation other then with local constants
		this.name = name;
	}

	/**
	 * Each constant prints exactly the label passed to the constructor, for example RELOAD prints
	 * "RELOAD".
	 */
	public String toString() {
		return name;
	}
}
