/*
 * Reads the saved-time and redeploy totals from a stats file once, at construction, and exposes
 * the saved hours.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.jrebel.client.stats.StatsFile;

public class RebelStats {

	long totalRedeployCount;
	long lastPopupAt;
	long hoursSaved;
	
	public RebelStats(File statsFile) {
		try {
			StatsFile sts = new StatsFile(statsFile);
			hoursSaved = sts.getTotalSavedTime().toHours();
			totalRedeployCount = sts.getTotalNumberOfRedeploys();
		}
		catch (IOException e) {
			// If the stats file cannot be read, both totals stay at zero and construction still
			// succeeds.
			totalRedeployCount = 0;
			hoursSaved = 0;
		}
	}
	
	public long hoursSaved() {
		return hoursSaved;
	}

}
