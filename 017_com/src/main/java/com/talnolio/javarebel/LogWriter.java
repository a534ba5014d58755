/*
 * Runs a single daemon thread, "rebel-logger", that takes tasks from LogQueue and writes them to
 * one log file. startLogger must be called once: the constructor picks and opens the file, writes
 * a header and, when filtering is active, a base64 chunk holding a random cipher key encrypted
 * with RSA. Plain records become timestamped text lines. Encrypted records and class dumps are run
 * through that cipher and written as marked base64 chunks, so the log mixes readable lines with
 * opaque blocks.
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

public final class LogWriter extends Thread {
  private static final String lineSeparator = System.getProperty("line.separator");
  private static final String logFilePath = LogConfig.getLogFile();
  private static final String chunkHeaderMarker = "-------- CHUNK HEADER --------" + lineSeparator;
  private static final String base64ChunkMarker = "-------- BASE64 CHUNK --------" + lineSeparator;
  private static final String eofBase64ChunkMarker = "-------- EOF BASE64 CHUNK --------" + lineSeparator;
  private static final boolean testHacksEnabled = ConfigValues.getBooleanProperty("rebel.enable_test_hacks", false);
  /**
   * Stays at Long.MAX_VALUE unless the test-hacks property is set, in which case it holds the time
   * the last task was taken.
   */
  public static long lastEntryTime = Long.MAX_VALUE;
  private final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
  private static LogWriter instance;
  private File logFile;
  private Writer logWriter = null;
  private Cipher cipher = null;

  public static synchronized void startLogger()
    throws Exception
  {
    // A second call fails, so exactly one thread ever owns the writer and the file.
    if (instance != null) {
      throw new IllegalStateException("Logger thread already running.");
    }
    instance = new LogWriter();
    instance.start();
  }

  public void run()
  {
    while (true) {
      LogTask task = null;
      try {
        task = LogQueue.take();
        if (testHacksEnabled) {
          lastEntryTime = System.currentTimeMillis();
        }
      }
      catch (InterruptedException e) {
        // An interrupt is ignored and the loop goes on waiting, so nothing stops this thread; only
        // JVM shutdown ends it, since it is a daemon.
        continue;
      }

      if ((task instanceof LogRecord)) {
        LogRecord record = (LogRecord)task;
        // Records whose level was set explicitly bypass the global level check.
        if ((record.levelSet) || (LogLevels.isEnabled(record.level))) {
          writeEntry(record.threadName, record.message, record.loggerName, record.encrypted, 
            LogLevels.levelName(record.level));
        }
      }
      else if ((task instanceof DumpTask)) {
        DumpTask dump = (DumpTask)task;
        // Dumps need an initialized flag or a filter match, and they also need a restart to have
        // been requested.
        if ((dump.initialized) || (LogLevels.matchesFilter(dump.tag)))
          if (RebelFeatures.isRestartRequested())
            dumpClass(dump.tag, dump.data);
      }
    }
  }

  private LogWriter()
    throws Exception
  {
    super("rebel-logger");
    setDaemon(true);
    openLogFile();
    if (!LogLevels.isEchoAllowed()) System.out.println(RebelFeatures.getImplementationTitle2() + ": Starting logging to file: " + this.logFile);
    initialize();
  }

  private void openLogFile()
    throws Exception
  {
    File file = resolveLogFile();
    FileOutputStream outStream = null;
    FileLock lock = null;

    // Example with a locked rebel.log: the attempts go rebel.log, rebel-1.log and so on up to
    // rebel-9.log, with rebel-10.log named but never tried. A path without a dot keeps no
    // extension.
    if (LogConfig.isLockEnabled()) {
      this.logFile = file;
      String path = file.getPath();
      int index = path.lastIndexOf('.');
      if (index < 0) {
        index = path.length();
      }
      String pathWithoutExtension = path.substring(0, index);
      String extension = path.substring(index);

      // When the file is locked by another process, fall back to numbered file names
      for (int i = 0; i < 10; i++) {
        try {
          outStream = new FileOutputStream(this.logFile, true);
          lock = outStream.getChannel().tryLock();
          if (lock != null)
          {
            // The stream was opened for appending so the lock could be tried first, and truncating
            // afterwards clears the locked file.
            outStream.getChannel().truncate(0L);
            break;
          }
          if (!LogLevels.isEchoAllowed()) System.out.println(RebelFeatures.getImplementationTitle2() + ": Failed acquired lock: " + this.logFile);
        } catch (Exception e) {
          if (!LogLevels.isEchoAllowed()) System.out.println(RebelFeatures.getImplementationTitle2() + ": Failed to lock: " + this.logFile + " reason " + e);
        }
        StreamUtil.closeQuietly(outStream);
        this.logFile = new File(pathWithoutExtension + "-" + (i + 1) + extension);
      }
    }

    // This also covers lock mode when all ten attempts fail: the first file is opened again
    // without a lock, using the append setting.
    if (lock == null) {
      this.logFile = file;
      outStream = new FileOutputStream(this.logFile, LogConfig.isAppendEnabled());
    }

    try {
      this.logWriter = new OutputStreamWriter(outStream, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      this.logWriter = new OutputStreamWriter(outStream);
    }
  }

  private static File getConfiguredLogFile() {
    if (logFilePath == null) {
      return null;
    }
    String path = logFilePath;
    // Example: "rebel-{time}.log" becomes "rebel-" followed by the current epoch milliseconds and
    // ".log".
    if (path.indexOf("{time}") != -1) {
      path = StringReplacer.replace(path, "{time}", Long.toString(System.currentTimeMillis()));
    }
    return new File(path);
  }

  private static File resolveLogFile()
    throws Exception
  {
    File file = getConfiguredLogFile();
    if (file != null)
      try {
        // If the canonical form cannot be worked out, the path is kept as configured.
        file = file.getCanonicalFile();
      }
      catch (IOException e) {
      }
    File defaultFile = getDefaultLogFile();
    if ((file == null) || (file.isDirectory())) {
      file = defaultFile;
    }

    try
    {
      ensureFileExists(file);
    } catch (IOException e) {
      // Falls back to the default file once; if the default file itself cannot be created, the
      // error goes to the caller.
      if (defaultFile.equals(file)) {
        throw e;
      }
      System.out.println(RebelFeatures.getImplementationTitle2() + ": Could not log to file: " + file + ", trying default");
      file = getDefaultLogFile();
      ensureFileExists(file);
    }

    return file;
  }

  private static File ensureFileExists(File file)
    throws IOException
  {
    try {
      if (!file.exists()) {
        file.createNewFile();
      }
      return file;
    } catch (IOException e) {
      System.out.println(RebelFeatures.getImplementationTitle2() + ": Could not create log file: " + file + " (" + e.getMessage() + ")");
      throw e;
    }
  }

  private static File getDefaultLogFile() {
    String filename = RebelFeatures.getSpecificationTitle2() + ".log";
    File logFile = new File(filename);
    // Prefers a log next to the jar. If none exists there yet, it uses the metadata directory when
    // one is known. With no jar path, the name resolves against the working directory.
    File rebelJar = RebelJarUtil.getRebelJarPath();

    if (rebelJar != null) {
      logFile = new File(rebelJar.getParentFile(), filename);
      if (!logFile.exists()) {
        File dir = RebelFeatures.getMetadataDir();
        if (dir != null) {
          logFile = new File(dir, filename);
        }
      }
    }
    return logFile;
  }

  private void initialize()
    throws Exception
  {
    new LogHeader().writeHeader(this.logWriter);
    // The key chunk is written only when filtering is active, so encrypted entries logged later
    // have a cipher to use.
    if (LogLevels.isFiltered())
    {
      if (this.cipher == null) {
        this.cipher = CipherFactory.createRandomCipher();
      }
      // The session key is written RSA-encrypted so only the key holder can read encrypted entries
      byte[] keyBytes = encryptWithRsa(this.cipher.getKey());
      writeBase64Chunk(keyBytes);
    }
  }

  private void writeEntry(String threadName, String message, String loggerName, boolean encrypted, String levelName)
  {
    try
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.timestampFormat.format(new Date())).append(" ");
      buffer.append(levelName).append(" ");

      if (loggerName != null) {
        buffer.append('[').append(loggerName).append("] ");
      }

      // Example line: "2024-01-02 03:04:05.678 INFO [Loader] [main] text", where the thread
      // bracket appears only when the flag is set.
      if (LogLevels.isFlagSet()) {
        buffer.append('[');
        if (threadName != null) {
          buffer.append(threadName);
        }
        buffer.append("] ");
      }

      buffer.append(message);

      String entry = buffer.toString();

      if (encrypted)
      {
        if (this.cipher == null) {
          // A missing cipher is reported by a plain entry instead; the recursive call passes
          // false, so it cannot recurse again.
          writeEntry(threadName, "Skipped encrypted message, no cipher set.", loggerName, false, levelName);
        } else {
          writeBase64Chunk(this.cipher.transform(entry.getBytes()));
        }
      } else {
        Writer writer = this.logWriter;
        try {
          writer.write(entry);
          writer.write(lineSeparator);
        } finally {
          writer.flush();
        }
      }
    } catch (Throwable t) {
      System.out.println(RebelFeatures.getImplementationTitle2() + ": Unable to write log entry. See exception. This is not fatal.");
      t.printStackTrace();
    }
  }

  private void dumpClass(String className, byte[] data) {
    String levelName = LogLevels.levelName(5);
    writeEntry(null, "Dumping class '" + className + "'", null, false, levelName);
    // The chunk name gets ".class" added, and the bytes go through the same cipher as encrypted
    // entries.
    writeChunk(className + ".class", data);
  }

  private void writeChunk(String className, byte[] data) {
    try {
      Writer writer = this.logWriter;
      writer.write(chunkHeaderMarker);
      writer.write("NAME ");
      writer.write(className);
      writer.write(lineSeparator);
      byte[] encryptedBytes = this.cipher.transform(data);
      writeBase64Chunk(encryptedBytes);
    } catch (Throwable t) {
      System.out.println(RebelFeatures.getImplementationTitle2() + ": Unable to write log entry. See exception. This is not fatal.");
      t.printStackTrace();
    }
  }

  /**
   * Layout: a blank line, the start marker, the converted text, the end marker and another blank
   * line. The flush in finally runs even when a write fails.
   */
  private void writeBase64Chunk(byte[] data) throws IOException {
    try {
      Writer writer = this.logWriter;
      writer.write(lineSeparator);
      writer.write(base64ChunkMarker);
      writer.write(ByteStringConverter.toText(data));
      writer.write(eofBase64ChunkMarker);
      writer.write(lineSeparator);
    }
    finally {
      try {
        this.logWriter.flush();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  public static synchronized File getCurrentLogFile()
  {
    // Returns null before startLogger has run; the synchronized lock it shares with startLogger
    // keeps the two from overlapping.
    if (instance != null) {
      return instance.logFile;
    }
    return null;
  }

  private static byte[] encryptWithRsa(byte[] key) throws Exception
  {
    // PKCS#1 padding over a single RSA block, so the key bytes must fit in one block of the public
    // key's modulus, less the padding.
    RSAEngine rsa = new RSAEngine();
    AsymmetricBlockCipher cipher = new PKCS1Encoding(rsa);
    cipher.init(true, PublicKeyHolder.getPublicKey());
    return cipher.processBlock(key, 0, key.length);
  }
}
