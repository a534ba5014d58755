/*
 * Defers building the FileAppender until start and chooses the log file from settings, with a
 * fallback to a default file in the metadata directory. start reads LogConfig; when logging is
 * disabled it creates nothing, and isStarted and isClosed then return true. write drops groups
 * until an appender exists. resolveLogFile prefers the configured path, expanding {time} or adding
 * a fork suffix, and falls back to the default file when the configured one cannot be created.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class LazyLogAppender implements LogAppender {
   private static final String TIME_PLACEHOLDER = "{time}";
   private static final String FORK_SUFFIX = "-fork";
   /**
    * Volatile so a thread calling write or getFile sees the appender once another thread's start
    * has created it.
    */
   private volatile FileAppender appender;
   private volatile boolean disabled;

   @Override
   public void start() throws IOException {
      // Re-read on every start; once an appender exists, a later start neither recreates nor
      // restarts it.
      this.disabled = !LogConfig.isEnabled();
      if (!this.disabled && this.appender == null) {
         this.createAppender();
         this.appender.start();
      }
   }

   @Override
   public boolean isStarted() {
      // A disabled appender reports true here and in isClosed without any file behind it.
      return this.disabled || this.appender != null && this.appender.isStarted();
   }

   @Override
   public void close() {
      if (!this.disabled && this.appender != null) {
         this.appender.close();
      }
   }

   @Override
   public boolean isClosed() {
      return this.disabled || this.appender != null && this.appender.isClosed();
   }

   @Override
   public void write(AppenderGroup group) throws IOException {
      // Groups written before start, or while disabled, are dropped.
      if (this.appender != null) {
         this.appender.write(group);
      }
   }

   public File getFile() {
      return this.appender != null ? this.appender.getFile() : null;
   }

   protected FileAppender createAppender() throws IOException {
      // Header writing is always on; append, locking and encryption come from settings.
      this.appender = new FileAppender(resolveLogFile(), LogSettings.isAppend(), LogSettings.isLocking(), true, LogConfig.isEncryptionEnabled());
      return this.appender;
   }

   protected static File resolveLogFile() throws IOException {
      File configured = configuredFile();
      if (configured != null) {
         try {
            // A path that cannot be canonicalised is kept as given.
            configured = configured.getCanonicalFile();
         } catch (IOException ignored) {
         }
      }

      File def = defaultLogFile();
      // A configured path naming an existing directory is ignored in favour of the default file.
      File file = configured != null && !configured.isDirectory() ? configured : def;

      try {
         file = createLogFile(file);
      } catch (IOException e) {
         // If the default itself failed there is nothing left to try, so the error propagates;
         // otherwise the default is tried once.
         if (def.equals(file)) {
            throw e;
         }

         System.out.println(RebelSettings.getRebelHome() + ": Could not log to file: " + file + ", trying default");
         file = createLogFile(defaultLogFile());
      }

      return file;
   }

   protected static File configuredFile() {
      String path = LogSettings.getLogPath();
      if (path == null) {
         return null;
      } else {
         String actualPath = path;
         // Example: run-{time}.log at 1700 ms becomes run-1700.log, and because that name has no
         // separator it is placed in the metadata directory.
         if (path.indexOf("{time}") != -1) {
            actualPath = path.replace("{time}", Long.toString(System.currentTimeMillis()));
            if (!path.contains(File.separator) && !path.contains("/")) {
               return new File(RebelSettings.getMetadataDir(), actualPath);
            }
         } else if (RebelSettings.isForked() && actualPath.endsWith(".log") && !actualPath.endsWith(logSuffix())) {
            actualPath = actualPath.substring(0, actualPath.length() - 4) + logSuffix();
         }

         return new File(actualPath);
      }
   }

   protected static File createLogFile(File file) throws IOException {
      try {
         // Failure is reported on standard out before being rethrown, so resolveLogFile can decide
         // whether to retry.
         if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
         }

         return file;
      } catch (IOException e) {
         System.out.println(RebelSettings.getRebelHome() + ": Could not create log file: " + file + " (" + e.getMessage() + ")");
         throw e;
      }
   }

   protected static File defaultLogFile() {
      // Product title plus .log, or -fork.log in a forked JVM, inside the metadata directory.
      String defaultPath = RebelSettings.getProductTitle() + logSuffix();
      return new File(RebelSettings.getMetadataDir(), defaultPath);
   }

   protected static String logSuffix() {
      return (RebelSettings.isForked() ? "-fork" : "") + ".log";
   }
}
