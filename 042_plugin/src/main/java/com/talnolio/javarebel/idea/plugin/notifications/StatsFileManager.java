/*
 * Turns the JRebel statistics file into notification popups. Every line not starting with "--"
 * counts as one redeploy, and the count becomes a RebelStats whose hours-saved figure is compared
 * with the value kept in the popuphistory file. Callers call initializeStats once and then
 * updateStats repeatedly, each time passing back the last-modified time returned by the previous
 * call. Statistics are therefore re-read only when the file has changed.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Watches javarebel.stats file and fires user popups.
 */
public class StatsFileManager {
	
	/**
	 * Holds the hours-saved value of the last popup; it is refreshed from the history file in the
	 * constructor and again in statsUpdated.
	 */
	private long lastPopupAt = 0L;
	
	// storage file names
    private static final String UPDATE_FILENAME = "javarebel.stats";
	private static final String POPUP_HISTORY_FILE = "popuphistory";
	
	public StatsFileManager() {
		lastPopupAt = readPopupHistory(getHistoryFile());
	}
	
    private File getHistoryFile() {
        File rebelUserDir = Util.ensureJRebelPropertiesDir();
        return new File(rebelUserDir, POPUP_HISTORY_FILE);
    }
    
    private void writePopupHistory(File histFile, long lastPopupAt) {
        try {
            FileWriter writer = new FileWriter(histFile);
            writer.write(lastPopupAt + "\n");
            writer.close();
        } catch (IOException e) {
        }
    }

    private RebelStats getStatistics(File statsFile) {
        List<String> timestamps = collectTimestamps(statsFile);
        RebelStats stats = new RebelStats();
        stats.totalRedeployCount = timestamps.size();
        return stats;
    }

    private List<String> collectTimestamps(File statsFile) {
        List<String> timestamps = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(statsFile));
            try {
                for (String line; (line = reader.readLine()) != null;) {
                    if (!line.startsWith("--")) {
                        timestamps.add(line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
        }
        return timestamps;
    }
    
    private long readPopupHistory(File histFile)
    {
    	try
    	{
    		if (histFile.exists())
    		{
    			BufferedReader reader = new BufferedReader(new FileReader(histFile));
    			try {
    				String line = reader.readLine();
    				if (line != null) 
    				{
       					// Only the first line is used; a missing or empty file, or a line that is
       					// not a number, yields 0.
       					return Long.parseLong(line);
    				}
    			}
    			finally {
    				reader.close();
    			}
    		}
    		return 0;
    	}
    	catch(Exception e)
    	{
    		return 0L;
    	}
    }
    
    
    // get stats directory
    File getStatsDir()
    {
    	File jrebelFile = new File(JRebelSettingsComponent.getInstance().getRebelPath());
    	if (!jrebelFile.exists()) return null;
    	return jrebelFile.getParentFile();
    }
    
    // or create it in case it is missing
    File getStatsFile()
    {
    	// When getStatsDir returns null, this File has no parent and resolves against the working
    	// directory. If no file exists there or beside the JRebel path, one is created in the
    	// properties directory.
    	File file = new File(getStatsDir(), UPDATE_FILENAME);
    	if (!file.exists())
    	{
    		file = createStatsFile();
    	}
    	return file;
    }
    
    // create in our property dir
    private File createStatsFile()
    {
    	File file = new File(Util.ensureJRebelPropertiesDir(), UPDATE_FILENAME);
    	if (!file.exists())
    	{
    		try 
    		{
				file.createNewFile();
			} 
    		catch (IOException e) 
			{
				e.printStackTrace();
			}
    	}
    	return file;
    }
    
    // initialize stats and return the stats file's last modification time
    long initializeStats(File statsFile)
    {
    	long lastMod = 0L;
    	if (statsFile.exists())
    	{
    		lastMod = statsFile.lastModified();
    		statsUpdated(getStatistics(statsFile));
    	}
    	return lastMod;
    }
    
    long updateStats(File statsFile, long lastMod)
    {
    	if (statsFile.exists())
    	{
    		long newLastMod = statsFile.lastModified();
    		// The comparison is strictly greater, so an unchanged timestamp skips the re-read.
    		if (newLastMod > lastMod)
    		{
    			lastMod = newLastMod;
        		statsUpdated(getStatistics(statsFile));
    		}
    	}
    	return lastMod;
    }
    
    void statsUpdated(RebelStats stats) {
    	int hoursSaved = stats.hoursSaved();
    	lastPopupAt = readPopupHistory(getHistoryFile());
    	// if this is the 1st, 10th or 25th redeploy, popup
    	if (stats.totalRedeployCount == 1L || stats.totalRedeployCount == 10L || stats.totalRedeployCount == 25L)
    	{
    		// This fires only on the exact counts 1, 10 and 25, so a file that grows from 9 to 11
    		// lines between two checks skips the 10-redeploy popup.
    		ApplicationManager.getApplication().invokeAndWait(new StatsNotificationPopup(stats), ModalityState.NON_MODAL);
    	}
    	if (hoursSaved > lastPopupAt) 
    	{
    		    // For example, with a history value of 1 and 2 hours now saved, the popup is built
    		    // while stats.lastPopupAt is still 1; then 2 is written to the history file and
    		    // copied into stats. Both popups can fire for the same update.
    		    stats.lastPopupAt = lastPopupAt;
    		    lastPopupAt = hoursSaved;
                File histFile = getHistoryFile();
        		ApplicationManager.getApplication().invokeAndWait(new StatsNotificationPopup(stats), ModalityState.NON_MODAL);
                writePopupHistory(histFile, lastPopupAt);
                stats.lastPopupAt = lastPopupAt;
    	}
    }
}
