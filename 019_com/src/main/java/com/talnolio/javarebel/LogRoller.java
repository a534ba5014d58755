package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Background thread of log rolling (rebel.log.roll): once a day the current log file is handed to
 * the logger thread as a FileRollEvent, renamed to "name.yyyy-MM-dd-HHmmss.ext" and registered with
 * the LogFileManager, which keeps the rolled files within its size and age limits. The constructor
 * registers the rolled files found beside the log file, so LogFileManager.getInstance() is set
 * before the logger thread uses it.
 */
class LogRoller extends Thread {

  private static final long CHECK_INTERVAL_MS = 60 * 1000L;

  private final File logFile;
  private final String baseName;
  private final String extension;
  private String day;

  LogRoller(File logFile) {
    super("rebel-log-roller");
    setDaemon(true);
    this.logFile = logFile;
    String name = logFile.getName();
    int dot = name.lastIndexOf('.');
    this.baseName = dot == -1 ? name : name.substring(0, dot);
    this.extension = dot == -1 ? "" : name.substring(dot);
    this.day = currentDay();
    new LogFileManager(findRolledFiles());
  }

  public void run() {
    try {
      while (true) {
        Thread.sleep(CHECK_INTERVAL_MS);
        String today = currentDay();
        if (!today.equals(day)) {
          day = today;
          roll();
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void roll() throws InterruptedException {
    String stamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.ENGLISH).format(new Date());
    File rolled = new File(logFile.getParentFile(), baseName + "." + stamp + extension);
    FileRollEvent event = new FileRollEvent(rolled);
    LogQueue.enqueue(event);
    synchronized (event) {
      while (!event.isDone()) {
        event.wait();
      }
    }
    if (rolled.exists()) {
      LogFileManager.getInstance().addLogFile(rolled);
    }
  }

  private File[] findRolledFiles() {
    File dir = logFile.getAbsoluteFile().getParentFile();
    File[] files = dir == null ? null : dir.listFiles(new FilenameFilter() {
      public boolean accept(File d, String name) {
        return name.startsWith(baseName + ".") && name.endsWith(extension) && !name.equals(logFile.getName());
      }
    });
    return files == null ? new File[0] : files;
  }

  private static String currentDay() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
  }
}
