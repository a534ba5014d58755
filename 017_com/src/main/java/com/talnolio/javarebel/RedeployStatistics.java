package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Statistics;

public class RedeployStatistics implements Statistics {
	/**
	 * A stats time of -1 means none was set, and the length then falls back to 146 seconds.
	 */
	private final float redeployLength = RebelEnvironment.getStatsTime() == -1 ? 146F : (float) RebelEnvironment.getStatsTime();
	
	/**
	 * @return redeploy length in seconds
	 */
	public float redeployLengthInSeconds() {
		return redeployLength;
	}
	
	/**
	 * @return number of days that statistics were collected
	 */
	public int historyLengthInDays() {
		return UsageStatistics.getDaysSpan();
	}
	
	/**
	 * @return number of redeploys for the last 30 days. 
	 */
	public int redeployCountLast30Days() {
		return UsageStatistics.getCountLastMonth();
	}
	
	/**
	 * @return number of redeploys for the last 365 days.
	 */
	public int redeployCountLast365Days() {
		return UsageStatistics.getCountLastYear();
	}
}
