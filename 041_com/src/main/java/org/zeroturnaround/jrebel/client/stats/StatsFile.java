package org.zeroturnaround.jrebel.client.stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Reads the agent's javarebel.stats file, where each reload is a line holding its time in
 * milliseconds; heartbeat markers and feature records (time:flags) are not reloads.
 */
public class StatsFile {

  private final File file;
  private long totalNumberOfRedeploys;

  public StatsFile(File file) throws IOException {
    this.file = file;
    refresh();
  }

  /** Reads the file again. */
  public void refresh() throws IOException {
    long count = 0;
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && isNumber(line)) {
          count++;
        }
      }
    } finally {
      reader.close();
    }
    totalNumberOfRedeploys = count;
  }

  private static boolean isNumber(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public long getTotalNumberOfRedeploys() {
    return totalNumberOfRedeploys;
  }

  /**
   * Each reload saves one redeploy, of the length set in the configuration (rebel.stats.time).
   */
  public TimeAmount getTotalSavedTime() {
    Integer seconds = JRebelConfiguration.getDefault().avgRedeployTime().getValueOrDefault();
    return TimeAmount.seconds(totalNumberOfRedeploys * seconds);
  }
}
