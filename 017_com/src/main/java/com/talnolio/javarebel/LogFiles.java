/*
 * A background thread that owns the log file and drains LogQueue, writing plain or encrypted
 * entries, optional class dumps as base64 chunks, and renaming the file on rotate requests. The
 * constructor picks and creates the file, opens a truncating writer and writes the session header.
 * logFile, logSession and logSink are static so getSink sees the current sink, and rotation
 * replaces all three. With encryption on, one cipher per instance is generated, its key is written
 * after each header encrypted with a public key, and it is reused for encrypted entries and dumps.
 * Write failures are printed to standard output rather than thrown.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.talnolio.licensing.LicensePublicKeyTwo;

public class LogFiles extends Thread {

  private static final String lineSeparator = System.getProperty("line.separator");
  private static volatile String logFileName = ol.getLogFile();
  private static final String chunkHeader = "-------- CHUNK HEADER --------" + lineSeparator;
  private static final String base64ChunkMarker = "-------- BASE64 CHUNK --------" + lineSeparator;
  private static final String eofBase64ChunkMarker = "-------- EOF BASE64 CHUNK --------" + lineSeparator;
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
  private static volatile File logFile;
  private static volatile LogHeader logSession;
  private static volatile LogFile logSink;
  private volatile FileWriter writer = null;
  private volatile Cipher encoder = null;

  public void run() {
    while (true) {
      LogEvent event = LogQueue.take();
      if (event instanceof LogMessage) {
        LogMessage log = (LogMessage) event;
        // Forced messages bypass the per-source enable check.
        if (log.forced || LogOptions.isEnabled(log.source)) {
          writeEntry(log.category, log.message, log.encrypted);
        }
      } else if (event instanceof ClassDump) {
        ClassDump dc = (ClassDump) event;
        if (dc.forced || LogOptions.isEnabled(dc.className)) {
          // A class dump needs both the enable check and the force-rebuild option.
          if (ol.isForceRebuild()) {
            dumpClass(dc.className, dc.bytes);
          }
        }
      } else if (event instanceof RotateLogRequest) {
        RotateLogRequest rotate = (RotateLogRequest) event;
        try {
          rotateLog(rotate.file);
        } finally {
          // notifyAll runs in finally so a thread waiting on this request wakes even when the
          // rename fails.
          synchronized (rotate) {
            rotate.notifyAll();
          }
        }
      }
    }
  }

  public LogFiles() throws Exception {
    // The file must be chosen before the session and sink that refer to it.
    logFile = createLogFile();
    logSession = new LogHeader();
    logSink = new LogFile(logFile, logSession);
    if (RebelEnvironment.isLogRoll()) {
      new LogRoller(logFile).start();
      LogManager.getInstance().track(logSink);
    }
    // Opened without append, so an existing file at this path is truncated.
    this.writer = new FileWriter(logFile);
    if (!LogOptions.isSilent()) {
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Starting logging to file: " + logFile);
    }
    writeHeader();
  }

  private static File getLogFile() {
    if (logFileName == null) {
      return null;
    }
    String filename = logFileName;
    // For example rebel-{time}.log becomes rebel-123.log when the current time is 123
    // milliseconds.
    if (filename.indexOf("{time}") != -1) {
      filename = filename.replace("{time}", Long.toString(System.currentTimeMillis()));
    }
    return new File(filename.toString());
  }

  /**
   * Returns the configured log file, or the default one if none is configured,
   * it is a directory or it cannot be created.
   */
  private static File createLogFile() throws Exception {
    File f = getLogFile();
    if (f != null) {
      try {
        f = f.getCanonicalFile();
      } catch (IOException e) {
      }
    }
    File df = defaultLogFile();

    if (f == null || f.isDirectory()) {
      f = df; // fall back to the default log file
    }

    // check if the file can be created
    try {
      ensureFile(f);
    } catch (IOException e) {
      // If the default file itself cannot be created the exception propagates and the constructor
      // fails; otherwise one retry with the default is made, and a failure there propagates too.
      if (df.equals(f)) {
        throw e;
      } else {
        System.out.println(RebelEnvironment.getImplementationTitle2() + ": Could not log to file: " + f + ", trying default");
        f = ensureFile(defaultLogFile());
      }
    }
    return f;
  }

  private static File ensureFile(File f) throws IOException {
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

  private static File defaultLogFile() {
    String logFileName = RebelEnvironment.getSpecificationTitle2() + ".log";
    // Preference order: the daemon logs directory when a daemon URL is set and the directory
    // exists or can be made; then next to the rebel jar if a log already exists there, else the
    // metadata directory; otherwise the working directory.
    if (ol.getDaemonUrl() != null) {
      File dir = DaemonClient.getLogsDir();
      if (dir.exists() || dir.mkdirs()) {
        return new File(dir, logFileName);
      }
    }

    File target = new File(logFileName);
    File jar = ClassPathUtil.getRebelJarPath();
    if (jar != null) {
      target = new File(jar.getParentFile(), logFileName);
      if (!target.exists()) {
        File metadataDir = RebelEnvironment.getMetadataDir();
        if (metadataDir != null) {
          target = new File(metadataDir, logFileName);
        }
      }
    }
    return target;
  }

  private void rotateLog(File rotate) {
    try {
      if (!LogOptions.isSilent()) {
        System.out.println(RebelEnvironment.getImplementationTitle2() + ": Renaming current log file to: " + rotate);
      }
      // The writer is closed before the move because the file is renamed from under it.
      IOUtils.closeQuietly(this.writer);
      try {
        FileOps.move(logFile, rotate);
      } catch (Throwable t) {
        // On a failed move the original file is reopened in append mode so later entries continue
        // it, then the error reaches the outer handler.
        this.writer = new FileWriter(logFile, true);
        throw t;
      }
      // After a successful move a new file is started with a fresh session, sink and header.
      this.writer = new FileWriter(logFile);
      logSession = new LogHeader();
      logSink = new LogFile(logFile, logSession);
      LogManager.getInstance().track(logSink);
      writeHeader();
    } catch (Throwable t) {
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Unable to rename log file. See exception. This is not fatal.");
      t.printStackTrace();
    }
  }

  private void writeHeader() throws Exception {
    logSession.writeHeader(this.writer);
    if (LogOptions.isEncrypted()) {
      // The cipher is created once and kept across rotations, so each header after a rotation
      // repeats the same key.
      if (this.encoder == null) {
        this.encoder = CipherFactory.generateCipher();
      }
      writeBase64(encrypt(this.encoder.getKey()));
    }
  }

  private void writeEntry(String category, String message, boolean encrypt) {
    try {
      StringBuffer entry = new StringBuffer();
      entry.append('[');
      entry.append(dateFormat.format(new Date()));
      entry.append("] ");
      if (LogOptions.showCategory()) {
        entry.append('[');
        if (category != null) {
          entry.append(category);
        }
        entry.append("] ");
      }
      entry.append(message);
      String line = entry.toString();
      // An encrypted entry without a cipher is replaced by a plain note; the recursive call passes
      // false, so it ends after one level.
      if (encrypt && encoder == null) {
        writeEntry(category, "Skipped encrypted message, no cipher set.", false);
      } else if (encrypt) {
        writeBase64(encoder.transform(line.getBytes()));
      } else {
        FileWriter writer = this.writer;
        try {
          writer.write(line);
          writer.write(lineSeparator);
        } finally {
          // Each plain entry is flushed at once so the file stays current even if the process
          // stops abruptly.
          writer.flush();
        }
      }
    } catch (Throwable e) {
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Unable to write log entry. See exception. This is not fatal.");
      e.printStackTrace();
    }
  }

  private void dumpClass(String className, byte[] bytes) {
    writeEntry(null, "Dumping class '" + className + "'", false);
    writeChunk(className + ".class", bytes);
  }

  private void writeChunk(String name, byte[] chunk) {
    try {
      FileWriter writer = this.writer;
      writer.write(chunkHeader);
      writer.write("NAME ");
      writer.write(name);
      writer.write(lineSeparator);
      // Class bytes are only written encrypted; without a cipher just the chunk header and a note
      // are written.
      if (encoder != null) {
        writeBase64(encoder.transform(chunk));
      } else {
        writeEntry(null, "Cannot dump class, log encryption is off.", false);
      }
    } catch (Throwable e) {
      System.out.println(RebelEnvironment.getImplementationTitle2() + ": Unable to write log entry. See exception. This is not fatal.");
      e.printStackTrace();
    }
  }

  private void writeBase64(byte[] bytes) throws IOException {
    try {
      FileWriter writer = this.writer;
      // Frame: a blank line, the start marker, the base64 text, a line break and the end marker.
      writer.write(lineSeparator);
      writer.write(base64ChunkMarker);
      writer.write(Base64Codec.encode(bytes));
      writer.write(lineSeparator);
      writer.write(eofBase64ChunkMarker);
    } finally {
      try {
        writer.flush();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public static LogFile getSink() {
    return logSink;
  }

  private static byte[] encrypt(byte[] toencrypt) throws Exception {
    AsymmetricEngine out = new AsymmetricEngine();
    AsymmetricCipher encryptor = new PaddedAsymmetricCipher(out);
    encryptor.init(true, LicensePublicKeyTwo.loadKeyTwo());
    return encryptor.processBlock(toencrypt, 0, toencrypt.length);
  }
}
