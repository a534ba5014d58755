/*
 * Handles a first argument of -print-stats by starting licensing quietly and printing one
 * statistics message. Any other arguments return false so the caller can try its other commands.
 */
package com.talnolio.javarebel;

import java.io.PrintStream;

import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.MixpanelMetrics;

public class PrintStatsCommand {

	public boolean handlePrintStats( final String[] args )
	{
		if ( isPrintStatsRequested(args) )
		{
			printStats();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private boolean isPrintStatsRequested( final String[] args )
	{
		return args.length > 0 && "-print-stats".equals( args[0] );
	}
	
	private void printStats()
	{
		// The original stream is kept so the stats line can still reach the console after
		// System.out is replaced by the discarding stream.
		PrintStream sysLog = System.out;
		// stdout is discarded so that only the stats message is printed
		System.setOut(new PrintStream(new DiscardingOutputStream(this)));
		PluginConfig.checkMetadataWritable();
		// Preference writing is switched off before initLicensing runs.
		PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).setWritingEnabled(false);

		LicensingManager.initLicensing();
		// The message is created for the day after today. The runtime's metrics must be a
		// MixpanelMetrics, or the cast throws ClassCastException.
		sysLog.println(((MixpanelMetrics)LicensingManager.getRuntime().getMetrics()).createStatsMessage(LocalDate.now().plusDays(1)).toString());
	}
	
}
