/*
 * Runs the daemon thread that drains LogQueue and writes events to the log file; startLogger
 * starts it once. Construction picks the file, either locking it or registering it for rolling. It
 * then writes a header and, when detailed logging is on, the RSA-encrypted key of a random session
 * cipher. Message events become timestamped lines or cipher-protected base64 blocks, class dumps
 * become named chunks, and roll events move the file aside and start a fresh one. Other threads
 * read the current sink under the instance monitor through getCurrentLogSink.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.ProfileFactory;

import com.talnolio.bundled.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.talnolio.bundled.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.talnolio.bundled.org.bouncycastle.crypto.engines.RSAEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogWriter extends Thread {
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final String LOG_FILE_PATH = LogSettings.getLogFile();
  private static final String CHUNK_HEADER = "-------- CHUNK HEADER --------" + LINE_SEPARATOR;
  private static final String NAME_PREFIX = "NAME ";
  private static final String BASE64_HEADER = "-------- BASE64 CHUNK --------" + LINE_SEPARATOR;
  private static final String BASE64_FOOTER = "-------- EOF BASE64 CHUNK --------" + LINE_SEPARATOR;
  private static final String TIME_PLACEHOLDER = "{time}";

  /**
   * Only under rebel.enable_test_hacks does run record lastEventTime; otherwise it stays
   * Long.MAX_VALUE.
   */
  private static final boolean testHacks = ConfigProperties.getBoolean("rebel.enable_test_hacks", false);

  /**
   * Long.MAX_VALUE means no event has been taken yet.
   */
  public static long lastEventTime = Long.MAX_VALUE; // = no event

  /**
   * Used only from writeEntry, which runs on the writer thread.
   */
  private final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

  private static LogWriter instance;
  private File logFile;
  private LogFileHeader header;
  private LogFileEntry logSink;
  private Writer writer = null;
  private Cipher cipher = null;

  /**
   * A second call throws, so one writer thread per class loader drains the queue.
   */
  public static synchronized void startLogger() throws Exception {
    if (instance != null)
      throw new IllegalStateException("Logger thread already running.");
    instance = new LogWriter();
    instance.start();
  }

  @Override
  public void run() {
    for (;;) {
      // process events till it is possible
      LogEvent event = null;
      try {
        // Blocks until an event arrives; on interrupt, event stays null, no branch below matches,
        // and the loop waits again.
        event = LogQueue.take();
        if (testHacks) {
          lastEventTime = System.currentTimeMillis();
        }
      } catch (InterruptedException ie) {
        // for loop runs infinitely
      }

      if (event instanceof LogMessageEvent) {
        LogMessageEvent message = (LogMessageEvent) event;
        // levelConfigured means the logger already checked its level, so only unchecked messages
        // are tested here.
        if (message.levelConfigured || LogLevels.isEnabledAt(message.level)) {
          writeEntry(message.threadName, message.message, message.loggerName, message.encrypted,
              LogLevels.levelLabel(message.level));
        }
      } else if (event instanceof ClassDumpEvent) {
        ClassDumpEvent classDump = (ClassDumpEvent) event;
        // Check for the level checking result as soon as it is possible
        if ((classDump.initialized || LogLevels.matchesFilter(classDump.className)) && RebelEnvironment.isRestartRequested()) {
          dumpClass(classDump.className, classDump.classBytes);
        }
      } else if (event instanceof FileRollEvent) {
        FileRollEvent roll = (FileRollEvent) event;
        try {
          rollLogFile(roll.file);
        } finally {
          // notification of rolled state should happen AFTER close
          synchronized (roll) {
            // Threads waiting on the event object see done only after the roll has finished, even
            // a failed one.
            roll.markDone();
            roll.notifyAll();
          }
        }
      }
    }
  }

  private LogWriter() throws Exception {
    super("rebel-logger");
    setDaemon(true);

    // With rolling, the file is only created here and opened below; without it, openWriter also
    // opens the stream, with an optional lock.
    if (ProfileFactory.getProfile().isLogRollingEnabled()) {
      logFile = prepareLogFile();
    } else {
      openWriter();
    }

    header = new LogFileHeader();
    // logFile may be a numbered sibling that openWriter chose while locking.
    logSink = new LogFileEntry(logFile, header);

    // start roll background thread and redistribute sink info
    if (ProfileFactory.getProfile().isLogRollingEnabled()) {
      (new LogRoller(logFile)).start();
      LogFileManager.getInstance().registerStartedLogFile(logSink);

      // keep the file open
      writer = new FileWriter(logFile);
    }

    // These console notes print only when isEchoAllowed returns false, and the same check guards
    // the others in this class.
    if (!LogLevels.isEchoAllowed()) {
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Starting logging to file: " + logFile);
    }

    // The header must come first in each file; rollLogFile repeats this for the new file.
    writeHeader();
  }

  private void openWriter() throws Exception {
    FileLock fl = null;
    FileOutputStream fos = null;
    File f = prepareLogFile();

    // Tries the configured name, then base-1.ext through base-9.ext, and keeps the first one whose
    // lock succeeds, e.g. rebel.log, then rebel-1.log, then rebel-2.log.
    if (LogSettings.isFileLockEnabled()) {
      logFile = f;
      String name = f.getPath();
      int index = name.lastIndexOf('.');
      // No dot after the last separator means no extension: /tmp/app.d/log gives base
      // /tmp/app.d/log and an empty ext.
      if (index <= name.lastIndexOf(File.separatorChar)) {
        index = name.length();
      }
      String base = name.substring(0, index);
      String ext = name.substring(index);
      for (int i = 0; i < 10; i++) {
        try {
          // Opened in append mode so a file held by another process is not cut before the lock is
          // known; truncate runs only once the lock is held.
          fos = new FileOutputStream(logFile, true);
          fl = fos.getChannel().tryLock();
          if (fl != null) {
            fos.getChannel().truncate(0);
            break;
          } else {
            if (!LogLevels.isEchoAllowed()) {
              System.out.println(RebelEnvironment.getImplementationTitle2() + ": Failed acquired lock: " + logFile);
            }
          }
        } catch (Exception e) {
          if (!LogLevels.isEchoAllowed()) {
            System.out.println(RebelEnvironment.getImplementationTitle2() + ": Failed to lock: " + logFile + " reason " + e);
          }
        }
        // Reached only on failure, since success breaks out first.
        StreamUtil.closeQuietly(fos);
        logFile = new File(base + "-" + (i + 1) + ext);
      }
    }

    // With no lock (disabled, or all ten names failed), the original file is opened without a lock
    // in the configured append mode.
    if (fl == null) {
      logFile = f;
      fos = new FileOutputStream(logFile, LogSettings.isAppendMode());
    }

    // wrap with output stream writer
    writer = new OutputStreamWriter(fos);
  }

  /** Resolves the log file based on user preferences, current environment and default setup. */
  private static File resolveLogFile() {
    if (LOG_FILE_PATH == null)
      // if no user-preference set - keep it off
      return null;

    String resPath = LOG_FILE_PATH;
    // Example: logs/rebel-{time}.log becomes logs/rebel-<current millis>.log, giving each start
    // its own file.
    if (resPath.indexOf(TIME_PLACEHOLDER) != -1) {
      // replace {time} with the current time
      resPath = resPath.replace(TIME_PLACEHOLDER, Long.toString(System.currentTimeMillis()));
    }

    // The profile may map the path to its own location; otherwise the path is used as given.
    File f = ProfileFactory.getProfile().getUserLogFile(resPath);
    if (f != null)
      return f;
    return new File(resPath);
  }

  private static File prepareLogFile() throws Exception {
    // profile might act as a defaults container - gather user provided values
    File f = resolveLogFile();
    if (f != null)
      try {
        // get rid of relative paths, in case the user provided some
        f = f.getCanonicalFile();
      } catch (IOException e) {
        // that's ok and will be handled by 'default' logic
      }

    // get the default location for the log - might be used as fallback
    File defLog = defaultLogFile();

    // A directory cannot be a log file, so it also falls back to the default.
    if (f == null || f.isDirectory()) {
      // no user log at all or points to directory, thus use use default regardless
      f = defLog;
    }

    try {
      // create the file if it does not exist yet
      f = createLogFile(f);
    } catch (IOException ioex) {
      // check if the previous operation was exercised over permanent log file
      if (defLog.equals(f))
        // it was, bail out - even the default may have a permissions problem
        throw ioex;

      // reaching this point means that the configured product log file has persistency problems
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Could not log to file: " + f + ", trying default");

      // create the log file at default location
      f = createLogFile(defaultLogFile());
    }

    return f;
  }

  /**
   * Returns the same File; an existing file is left as it is.
   */
  private static File createLogFile(File f) throws IOException {
    try {
      if (!f.exists()) {
        f.createNewFile();
      }
      return f;
    } catch (IOException e) {
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Could not create log file: " + f + " (" + e.getMessage() + ")");
      throw e;
    }
  }

  /**
   * Order: the profile default, then productName.log beside the product jar, then the metadata
   * directory when known and the jar-side file is absent. With no jar path, the name is relative
   * to the working directory.
   */
  private static File defaultLogFile() {
    File def = ProfileFactory.getProfile().getDefaultLogFile();
    if (def != null)
      return def;

    String fname = RebelEnvironment.getProductName() + ".log";

    def = new File(fname);
    File jpath = RebelJarUtil.getRebelJarPath();
    if (jpath != null) {
      // prefer the directory of the jar
      def = new File(jpath.getParentFile(), fname);
      // if the file does not exist there, fall back to the metadata directory when known
      if (!def.exists()) {
        File p = RebelEnvironment.getMetadataDir();
        if (p != null)
          def = new File(p, fname);
      }
    }
    return def;
  }

  /**
   * Runs on the writer thread, so no entry can be written between closing and reopening. If the
   * move fails, the old file is reopened for append and the error is printed.
   */
  private void rollLogFile(File nameToUse) {
    try {
      if (!LogLevels.isEchoAllowed()) {
        System.out.println(RebelEnvironment.getImplementationTitle2() + ": Renaming current log file to: " + nameToUse);
      }

      StreamUtil.closeQuietly(writer);
      try {
        Files.move(logFile.toPath(), nameToUse.toPath());
      } catch (Throwable t) {
        writer = new FileWriter(logFile, true);
        throw t;
      }
      // Recreates the original path as an empty file once the old contents have moved to
      // nameToUse.
      writer = new FileWriter(logFile);

      header = new LogFileHeader();
      setLogSink(new LogFileEntry(logFile, header));
      writeHeader();
    } catch (Throwable t) {
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Unable to rename log file. See exception. This is not fatal.");
      t.printStackTrace();
    }

  }

  /**
   * Synchronized with getLogSink so that getCurrentLogSink sees the new sink.
   */
  private synchronized void setLogSink(LogFileEntry sink) {
    logSink = sink;
    LogFileManager.getInstance().registerStartedLogFile(logSink);
  }

  /**
   * The cipher is created once and reused, so every rolled file carries the same key, encrypted by
   * deflate for the matching private key.
   */
  private void writeHeader() throws Exception {
    header.writeHeader(writer);
    if (LogLevels.hasDetailedLogging()) {
      if (cipher == null) {
        cipher = CipherFactory.createRandomCipher();
      }
      writeBase64(deflate(cipher.getKey()));
    }
  }

  private void writeEntry(String threadName, String message, String loggerName, boolean encrypt, String labelStr) {
    try {
      StringBuffer str = new StringBuffer();
      // Line layout: 'yyyy-MM-dd HH:mm:ss.SSS LABEL [logger] [thread] message'; the thread part
      // appears only for the LR agent.
      str.append(timestampFormat.format(new Date())).append(" ");
      str.append(labelStr).append(" ");

      if (loggerName != null) {
        str.append('[').append(loggerName).append("] ");
      }
      if (AgentTitleCheck.isLrAgent()) {
        str.append('[');
        if (threadName != null) {
          str.append(threadName);
        }
        str.append("] ");
      }
      str.append(message);
      message = str.toString();

      if (encrypt) {
        if (cipher == null) {
          // Without a cipher, a plain notice replaces the entry; the recursion ends because that
          // call passes encrypt false.
          writeEntry(threadName, "Skipped encrypted message, no cipher set.", loggerName, false, labelStr);
        } else {
          writeBase64(cipher.transform(message.getBytes()));
        }
      } else {
        Writer w = writer;
        try {
          w.write(message);
          w.write(LINE_SEPARATOR);
        } finally {
          // Flushing each line keeps the file current if the process dies.
          w.flush();
        }
      }
    } catch (Throwable t) {
      // Any failure is printed and swallowed so the writer thread keeps running.
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Unable to write log entry. See exception. This is not fatal.");
      t.printStackTrace();
    }
  }

  /**
   * Writes a plain DEBUG line naming the class, then the bytes as an enciphered chunk.
   */
  private void dumpClass(String className, byte[] bytes) {
    String labelStr = LogLevels.levelLabel(LogLevels.LEVEL_DEBUG);
    writeEntry(null, "Dumping class '" + className + "'", null, false, labelStr);
    writeChunk(className + ".class", bytes);
  }

  private void writeChunk(String chunkName, byte[] chunkData) {
    try {
      Writer w = writer;
      w.write(CHUNK_HEADER);
      w.write(NAME_PREFIX);
      w.write(chunkName);
      w.write(LINE_SEPARATOR);

      // Class bytes are not written in clear here; without a cipher, only a notice follows the
      // chunk header.
      if (cipher != null) {
        writeBase64(cipher.transform(chunkData));
      } else {
        writeEntry(null, "Cannot dump class, no cipher set.", null, false, LogLevels.levelLabel(LogLevels.LEVEL_DEBUG));
      }
    } catch (Throwable t) {
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Unable to write log entry. See exception. This is not fatal.");
      t.printStackTrace();
    }
  }

  /**
   * Block layout: blank line, BASE64 header, encoded bytes, line break, footer, blank line. The
   * flush runs even if a write fails.
   */
  private void writeBase64(byte[] bytes) throws IOException {
    try {
      Writer w = writer;
      w.write(LINE_SEPARATOR);
      w.write(BASE64_HEADER);
      w.write(ByteEncoding.encode(bytes));
      w.write(LINE_SEPARATOR);
      w.write(BASE64_FOOTER);
      w.write(LINE_SEPARATOR);
    } finally {
      try {
        writer.flush();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  private synchronized LogFileEntry getLogSink() {
    return logSink;
  }

  /**
   * Static synchronized locks the class, so this never overlaps startLogger; it returns null
   * before the writer starts.
   */
  public synchronized static LogFileEntry getCurrentLogSink() {
    if (instance != null)
      return instance.getLogSink();
    return null;
  }

  /**
   * Encrypts src as one RSA block with PKCS#1 padding under PublicKeyHolder's key, so src must fit
   * within the key's modulus size minus padding.
   */
  private static byte[] deflate(byte[] src) throws Exception {
    RSAEngine dest = new RSAEngine();
    AsymmetricBlockCipher cmp = new PKCS1Encoding(dest);
    cmp.init(true, PublicKeyHolder.getPublicKey());
    return cmp.processBlock(src, 0, src.length);
  }
}
