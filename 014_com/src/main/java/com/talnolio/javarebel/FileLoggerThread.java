/*
 * Runs one daemon thread that takes events from LogQueue and writes log lines and class dumps to a
 * single file. startLogger builds the instance, and its constructor picks and opens the file and
 * writes the header before the thread starts, so run always has an open writer. Under detailed
 * logging the header also carries a fresh random cipher key, wrapped with the public key from
 * PublicKeyHolder. That cipher then encrypts flagged messages and dumped classes, and each result
 * is written as an encoded chunk between marker lines. After construction, only the logger thread
 * touches the writer, the cipher and the date format.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.talnolio.bundled.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.talnolio.bundled.org.bouncycastle.crypto.engines.RSAEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLoggerThread extends Thread {
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final String UTF8_ENCODING = "UTF-8";
  /**
   * Read once at class load; chooseLogFile falls back to defaultLogFile when it is null.
   */
  private static final String logFileTemplate = LogSettings.getLogFile();
  private static final String CHUNK_HEADER = "-------- CHUNK HEADER --------" + LINE_SEPARATOR;
  private static final String NAME_PREFIX = "NAME ";
  private static final String BASE64_CHUNK_HEADER = "-------- BASE64 CHUNK --------" + LINE_SEPARATOR;
  private static final String BASE64_CHUNK_FOOTER = "-------- EOF BASE64 CHUNK --------" + LINE_SEPARATOR;

  /**
   * Starts at Long.MAX_VALUE and changes only when rebel.enable_test_hacks is true; it is then set
   * as each event is taken.
   */
  public static long lastLogTime = Long.MAX_VALUE;
  /**
   * SimpleDateFormat is not thread-safe; it is used only by writeEntry, which only the logger
   * thread reaches.
   */
  private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

  private static FileLoggerThread instance;
  private File logFile;
  private Writer writer = null;

  /**
   * Stays null unless writeHeader creates it under detailed logging; while null, encrypted
   * messages become a notice and class dumps are skipped.
   */
  private Cipher cipher = null;

  /**
   * Start file logger in background.
   *
   * @throws Exception file logger encountered an error while trying to open log file.
   */
  public static synchronized void startLogger() throws Exception {
    // instance is never cleared, so one logger can be started per class loader. If the constructor
    // throws, instance stays null and a later call may try again.
    if (instance != null) {
      throw new IllegalStateException("Logger thread already running.");
    }
    // The file is opened and the header written in the constructor, so open failures surface to
    // the caller of startLogger.
    instance = new FileLoggerThread();
    instance.start();
  }

  @Override
  public void run() {
    // Loops for the life of the JVM; as a daemon thread it does not hold up shutdown.
    while (true) {
      LogEvent event = null;
      try {
        // If interrupted, event stays null and this pass writes nothing.
        event = LogQueue.take();

        if (testHacksEnabled) {
          lastLogTime = System.currentTimeMillis();
        }
      } catch (InterruptedException ex) {
      }

      if (event instanceof MessageEvent) {
        MessageEvent me = (MessageEvent) event;
        // With levelConfigured false, the level is checked against LogLevels here; with it true,
        // the message is written without that check.
        if (!me.levelConfigured) {
          if (LogLevels.isEnabledAt(me.level)) {
            writeEntry(me.threadName, me.message, me.loggerName, me.encrypted, LogLevels.levelLabel(me.level));
          }
        } else {
          writeEntry(me.threadName, me.message, me.loggerName, me.encrypted, LogLevels.levelLabel(me.level));
        }
      } else if (event instanceof DumpEvent) {
        DumpEvent de = (DumpEvent) event;
        // A dump is written when the event is fileReady or its name passes the LogLevels filter,
        // and only while RebelConfig reports active.
        if (de.fileReady || LogLevels.matchesFilter(de.name)) {
          if (RebelConfig.isActive()) {
            dumpClass(de.name, de.data);
          }
        }
      }
    }
  }

  /**
   * Runs on the thread calling startLogger, so the file is open and the header written before the
   * logger thread exists.
   */
  private FileLoggerThread() throws Exception {
    super("rebel-logger");
    setDaemon(true);
    openLogFile();
    if (!LogLevels.isEchoAllowed()) {
      System.out.println(RebelConfig.getImplementationTitle2()+ ": Starting logging to file: " + logFile);
    }
    writeHeader();
  }

  private void openLogFile() throws Exception {
    // chooseLogFile has already created this file if it was missing.
    File candidate = chooseLogFile();

    FileOutputStream fileOutputStream = null;
    FileLock fileLock = null;
    // With locking, up to 10 names are tried: the candidate, then prefix-1.suffix, prefix-2.suffix
    // and so on. For example, rebel.log becomes rebel-1.log. If the file name has no '.', the
    // number is appended to the end.
    if (LogSettings.isFileLockEnabled()) {
      logFile = candidate;
      String fileName = candidate.getPath();
      int lastDotIndex = fileName.lastIndexOf('.');
      // If the last '.' lies in a directory name, as in /tmp/v1.2/rebel, the whole path becomes
      // the prefix and the suffix is empty, giving /tmp/v1.2/rebel-1.
      if (lastDotIndex <= fileName.lastIndexOf(File.separatorChar)) {
        lastDotIndex = fileName.length();
      }
      String prefix = fileName.substring(0, lastDotIndex);
      String suffix = fileName.substring(lastDotIndex);

      int MAX_RETRY_COUNT = 10;
      for (int attempt = 0; attempt < MAX_RETRY_COUNT; attempt++) {
        try {
          // Append mode leaves a file held by another process untouched; it is truncated only
          // after the lock is won.
          fileOutputStream = new FileOutputStream(logFile, true);
          // tryLock returns null at once when another process holds the lock. On success the
          // stream stays open inside the writer, which keeps the lock held.
          fileLock = fileOutputStream.getChannel().tryLock();
          if (fileLock != null) {
            fileOutputStream.getChannel().truncate(0);
            break;
          }
          if (!LogLevels.isEchoAllowed()) {
            System.out.println(RebelConfig.getImplementationTitle2() + ": Failed acquired lock: " + logFile);
          }
        } catch (Exception e) {
          if (!LogLevels.isEchoAllowed()) {
            System.out.println(RebelConfig.getImplementationTitle2() + ": Failed to lock: " + logFile + " reason " + e);
          }
        }
        // Closes the failed stream before the next name is tried.
        StreamUtil.closeQuietly(fileOutputStream);
        logFile = new File(prefix + "-" + (attempt+1) + suffix);
      }
    }

    // Reached when locking is off or every attempt failed. The candidate is then opened unlocked
    // and truncated or appended to per rebel.log.append.
    if (fileLock == null) {
      logFile = candidate;
      fileOutputStream = new FileOutputStream(logFile, LogSettings.isAppendMode());
    }

    try {
      writer = new OutputStreamWriter(fileOutputStream, UTF8_ENCODING); 
    } catch (UnsupportedEncodingException e) {
      // this should never happen
      writer = new OutputStreamWriter(fileOutputStream);
    }
  }

  private static final String TIME_PLACEHOLDER = "{time}";
  /**
   * Static final and set at class load, so it is ready before run reads it despite being declared
   * later.
   */
  private static final boolean testHacksEnabled = ConfigProperties.getBoolean("rebel.enable_test_hacks", false);

  private static File resolveLogFileTemplate() {
    if (logFileTemplate == null) {
      return null;
    } else {
      String path = logFileTemplate;
      // Every {time} becomes the current epoch milliseconds, so rebel-{time}.log at millisecond
      // 12345 becomes rebel-12345.log.
      if (path.indexOf(TIME_PLACEHOLDER) != -1) {
        String currentTime = Long.toString(System.currentTimeMillis());
        path = path.replace(TIME_PLACEHOLDER, currentTime);
      }
      return new File(path);
    }
  }

  private static File chooseLogFile() throws Exception {
    File resolved = resolveLogFileTemplate();
        
    if (resolved != null) {
      try {
        // If canonicalization fails, the path is kept as given.
        resolved = resolved.getCanonicalFile();
      } catch (IOException ignore) {
        // attempt anyway
      }
    }
        
    File fallback = defaultLogFile();
        
    // A missing template and one naming a directory both fall back to the default file.
    if (resolved == null || resolved.isDirectory()) {
      resolved = fallback;
    }
        
    try {
      resolved = ensureExists(resolved);
    } catch (IOException e) {
      // A failure on the default file is fatal. A configured path that fails gets one retry with
      // the default, whose own failure propagates.
      if (fallback.equals(resolved)) {
        throw e;
      } else {
        System.out.println(RebelConfig.getImplementationTitle2() + ": Could not log to file: " + resolved
            + ", trying default");
        resolved = ensureExists(defaultLogFile());
      }
    }
    return resolved;
  }

  private static File ensureExists(File file) throws IOException {
    try {
      // The boolean from createNewFile is ignored; only an IOException counts as failure, and it
      // is printed and then rethrown.
      if (!file.exists()) {
        file.createNewFile();
      }
      return file;
    } catch (IOException e) {
      System.out.println(RebelConfig.getImplementationTitle2() + ": Could not create log file: " + file + " (" + e.getMessage() + ")");
      throw e;
    }
  }

  /**
   * Uses the log beside the jar from getRebelJarPath if it already exists there, otherwise the
   * metadata directory. If metadataDir is null it stays beside the jar anyway, and with no jar
   * path it is a bare name relative to the working directory.
   */
  private static File defaultLogFile() {
    File result = null;

    String logFileName = RebelConfig.getSpecificationTitle2() + ".log";
    result = new File(logFileName);

    File rebelJarPath = RebelUtils.getRebelJarPath();
    if (rebelJarPath != null) {
      result = new File(rebelJarPath.getParentFile(), logFileName);
      // if file exists in rebel bin dir, then use that
      // else try to use rebel metadata dir
      if (!result.exists()) {
        File metadataDir = RebelConfig.getMetadataPath();
        if (metadataDir != null) {
          result = new File(metadataDir, logFileName);
        }
      }
    }

    return result;
  }

  /**
   * Under detailed logging, the key chunk follows the plain header, so the key can be recovered
   * with the matching private key before any encrypted chunk is read.
   */
  private void writeHeader() throws Exception {
    new LogHeader().writeHeader(writer);
    if (LogLevels.hasDetailedLogging()) {
      if (cipher == null) {
        cipher = CipherFactory.createRandomCipher();
      }
      writeEncryptedChunk(encryptBytes(cipher.getKey()));
    }
  }

  private void writeEntry(String threadName, String message, String loggerName, boolean isEncrypted, String levelLabel) {
    try {
      final StringBuffer result = new StringBuffer();
      // Produces "date level [logger] [thread] message". The logger part appears only when
      // loggerName is set, and the thread part only in verbose mode, with empty brackets for a
      // null thread name.
      result.append(dateFormat.format(new Date())).append(" ");
      result.append(levelLabel).append(" ");

      if (loggerName != null) {
        result.append('[').append(loggerName).append("] "); // [Spring]
      }

      if (LogLevels.isVerbose()) {
        result.append('[');
        if (threadName != null) {
          result.append(threadName);
        }
        result.append("] ");            // [Threadname]
      }
      result.append(message);

      String outputMsg = result.toString();
      // Encryption covers the whole formatted line, timestamp included, using the platform default
      // charset from getBytes().
      if (isEncrypted) {
        if (cipher == null) {
          // The recursive call passes isEncrypted false, so it nests at most once.
          writeEntry(threadName, "Skipped encrypted message, no cipher set.", loggerName, false, levelLabel);
        } else {
          byte[] data = outputMsg.getBytes();
          writeEncryptedChunk(cipher.transform(data));
        }
      } else {
        Writer w = writer;
        try {
          w.write(outputMsg);
          w.write(LINE_SEPARATOR);
        } finally {
          // Flushed after every line, even if the write failed.
          w.flush();
        }
      }
    } catch (Throwable ex) {
      // Any failure, including one from the cipher, is printed, and the loop goes on with the next
      // event.
      System.out.println(RebelConfig.getImplementationTitle2() + ": Unable to write log entry. See exception. This is not fatal.");
      ex.printStackTrace();
             
      // not stopping just because we couldn't write
    }
  }

  /**
   * Writes a plain notice line first, then the bytes as a chunk named after the class plus .class.
   */
  private void dumpClass(String name, byte[] data) {
    final String levelLabel = LogLevels.levelLabel(LogLevels.LEVEL_DEBUG);
    writeEntry(null, "Dumping class '" + name + "'", null, false, levelLabel);
    writeChunk(name + ".class", data);
  }

  private void writeChunk(String name, byte[] data) {
    try {
      Writer w = writer;
      // The header and NAME line go out before the cipher check, so without a cipher they are
      // followed by the notice instead of data.
      w.write(CHUNK_HEADER);
      w.write(NAME_PREFIX);
      w.write(name);
      w.write(LINE_SEPARATOR);
      if (cipher == null) {
        writeEntry(null, "Cannot dump class, no cipher set.", null, false, LogLevels.levelLabel(LogLevels.LEVEL_DEBUG));
        return;
      }
      byte[] arr = cipher.transform(data);
      writeEncryptedChunk(arr);

    } catch (Throwable ex) {
      System.out.println(RebelConfig.getImplementationTitle2() + ": Unable to write log entry. See exception. This is not fatal.");
      ex.printStackTrace();
      // not stopping just because we couldn't write
    }
  }

  /**
   * Write failures propagate as IOException, but a failure in the final flush is only printed.
   */
  private void writeEncryptedChunk(byte[] arr) throws IOException {
    try {
      Writer w = writer;
      w.write(LINE_SEPARATOR);
      w.write(BASE64_CHUNK_HEADER);
      w.write(ByteEncoding.encode(arr));
      w.write(LINE_SEPARATOR);
      w.write(BASE64_CHUNK_FOOTER);
      w.write(LINE_SEPARATOR);
    } finally {
      try {
        writer.flush();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Returns null until startLogger has built the instance; it locks the same class monitor as
   * startLogger.
   */
  public static synchronized File getLogFile() {
    if (instance != null) {
      return instance.logFile;
    } else {
      return null;
    }
  }

  /**
   * Wraps data with a padded asymmetric cipher set up for encryption with the PublicKeyHolder key.
   * Here it is used only for the random log key.
   */
  private static byte[] encryptBytes(byte[] contents) throws Exception {
    AsymmetricBlockCipher cipherEngine;
    RSAEngine engine = new RSAEngine();
    cipherEngine = new PKCS1Encoding(engine);
    // true for encryption
    cipherEngine.init(true, PublicKeyHolder.getPublicKey());
    // With PKCS1 padding the input must fit in one RSA block, eleven bytes shorter than the
    // modulus, so the key is processed in a single call.
    return cipherEngine.processBlock(contents, 0, contents.length);
  }

}
