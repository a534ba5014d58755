/*
 * Writes log events to a UTF-8 text file. Each LogLineEvent becomes one timestamped, flushed line,
 * and each ClassDumpEvent becomes a named chunk holding the class bytes as Base64 or as an ASM
 * text listing. start must run first: it opens the file and may write an environment header and a
 * start banner. When enabled, opening locks the file and rotates to numbered siblings if the lock
 * is held elsewhere. stop closes the writer. A static map shared by every instance remembers the
 * hashes already dumped, so identical bytecode is written once per class name.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileLogWriter implements LogTarget {

  private static final String ENCODING = "UTF-8";
  private static final String NEWLINE = System.getProperty("line.separator");

  private static final String CHUNK_HEADER = "-------- CHUNK HEADER --------" + NEWLINE;
  private static final String NAME_PREFIX = "NAME ";
  private static final String BASE64_BEGIN = "-------- BASE64 CHUNK --------";
  private static final String BASE64_END = "-------- EOF BASE64 CHUNK --------";
  /**
   * Read once at class load; selects writeAsmChunk instead of writeBase64Chunk for class dumps.
   */
  private static final boolean dumpAsm = RebelSettings.getBooleanProperty("rebel.log.dump_asm", false);

  /**
   * Set by openFile and used without a null check by every write path, so events must not arrive
   * before start.
   */
  private Writer writer;
  /**
   * The file actually opened, which differs from configuredFile when rotation picked a numbered
   * sibling.
   */
  private File file;
  private boolean started = false;
  private boolean stopped = false;

  private final File configuredFile;
  private final boolean append;
  /**
   * When true, openFile locks the file, truncates it and ignores append; when false, no lock is
   * attempted.
   */
  private final boolean lockAndRotate;

  private final boolean writeHeader;

  /**
   * No locking or rotation, and no header or banner.
   */
  public FileLogWriter(File file, boolean append) {
    this(file, append, false, false);
  }

  public FileLogWriter(File file, boolean append, boolean lockAndRotate, boolean writeHeader) {
    // Made absolute so openFile can take its parent directory and split its path.
    this.configuredFile = file.getAbsoluteFile();
    this.append = append;
    this.lockAndRotate = lockAndRotate;
    this.writeHeader = writeHeader;
  }

  @Override
  public void start() throws IOException {
    // If openFile throws, started stays false.
    openFile();

    if (writeHeader) {
      writeEnvironmentHeader();
      writeStartBanner();
    }
    started = true;
  }

  protected void writeStartBanner() throws IOException {
    writeLine(null, "Started logging for JRebel " + RebelSettings.getSpecificationVersion2() + ", build " +
        RebelSettings.getImplementationVersion2() + " (" + RebelSettings.getImplementationBuild() + ")", null, LogLevels.levelLabel(4));
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void stop() {
    try {
      if (writer != null) {
        writer.close();
      }
    } catch (Exception ignored) {
    }
    // Marked stopped even when no file was opened or closing failed.
    stopped = true;
  }

  @Override
  public boolean isStopped() {
    return stopped;
  }

  @Override
  public void write(LogEvent event) throws IOException {
    // Events that are not writable are skipped; event types other than these two are ignored.
    if (!event.isWritable()) return;

    if (event instanceof LogLineEvent) {
      LogLineEvent line = (LogLineEvent)event;
      writeLine(line.threadName, line.message, line.tag, LogLevels.levelLabel(line.level));
    } else if (event instanceof ClassDumpEvent) {
      ClassDumpEvent dump = (ClassDumpEvent)event;
      dumpClass(dump.className, dump.bytecode);
    }
  }

  public File getFile() {
    return file;
  }

  protected void openFile() throws IOException {
    if (!configuredFile.exists()) {
      configuredFile.getParentFile().mkdirs();
      configuredFile.createNewFile();
    }

    FileOutputStream out = null;
    FileLock lock = null;
    if (lockAndRotate) {
      file = configuredFile;

      // try to lock a file to see if someone else is using it
      String path = configuredFile.getPath();
      int idxOfExtension = path.lastIndexOf('.');
      // The extension starts at the last dot only if that dot lies after the last separator. So
      // '/logs/app.log' splits into '/logs/app' and '.log', while '/a.b/app' has no extension.
      if (idxOfExtension <= path.lastIndexOf(File.separatorChar)) {
        idxOfExtension = path.length();
      }
      String base = path.substring(0, idxOfExtension);
      String extension = path.substring(idxOfExtension);

      // Ten attempts: the configured file, then base-1 through base-9 with the same extension,
      // e.g. '/logs/app-1.log'; the first file whose lock is acquired wins.
      for (int i = 0; i < 10; i++) {
        try {
          // Opened in append mode so a file locked by another process is not truncated before the
          // lock is known to be held here.
          out = new FileOutputStream(file, true);
          // tryLock returns null without blocking when another process holds an overlapping lock.
          lock = out.getChannel().tryLock();
          if (lock != null) {
            // Old content is discarded only after the lock is held, so locked mode always starts
            // from an empty file regardless of append.
            out.getChannel().truncate(0); // clear the file
            break;
          }

          if (!LogConfig.isQuiet()) {
            System.out.println(RebelSettings.getImplementationTitle() + ": Failed acquired lock: " + file);
          }
        } catch (Exception e) {
          if (!LogConfig.isQuiet()) {
            System.out.println(RebelSettings.getImplementationTitle() + ": Failed to lock: " + file + " reason " + e);
          }
        } finally {
          // the stream holding the lock stays open for writing
          if (lock == null) {
            // Streams that failed to lock are closed before the next name is tried.
            try {if (out != null) {out.close();}} catch (Exception ignored) {}
          }
        }

        // try next file
        file = new File(base + "-" + (i + 1) + extension);
      }
    }

    // With locking off, or all ten attempts failed, the configured file is opened without a lock,
    // appending or truncating per append.
    if (lock == null) {
      file = configuredFile;
      out = new FileOutputStream(file, append);
    }

    try {
      writer = new OutputStreamWriter(out, ENCODING);
    } catch (UnsupportedEncodingException e) {
      // Falls back to the platform default charset if UTF-8 is reported unsupported.
      writer = new OutputStreamWriter(out);
    }
  }

  private void writeEnvironmentHeader() throws IOException {
    EnvironmentInfoWriter environment = new EnvironmentInfoWriter();
    environment.write(writer);
  }

  /**
   * Keys dumps by class name and 32-bit hash of the bytes. The first dump of a hash writes a
   * chunk, and a repeat writes only a 'skipping' line; both lines use level label 5.
   */
  private void dumpClass(String className, byte[] b) throws IOException {
    String label = LogLevels.levelLabel(5);

    // Calculate hash
    int crc = HashUtil.hash32(b);
    String crcHex = Integer.toHexString(crc);

    // Check if class bytecode has already been dumped
    Set<Integer> dumps = dumpedClassHashes.get(className);
    if (dumps == null) {
      // putIfAbsent followed by a re-read means two threads racing on a new class name end up
      // sharing one set.
      dumpedClassHashes.putIfAbsent(className, Collections.synchronizedSet(new HashSet<Integer>()));
      dumps = dumpedClassHashes.get(className);
    }

    // Set.add returns false for a hash already recorded, which takes the skip branch.
    if (!dumps.add(crc)) {
      writeLine(null, "Class '" + className + "' (" + crcHex + ") already dumped, skipping", null, label);
    } else {
      writeLine(null, "Dumping class '" + className + "' (" + crcHex + ")", null, label);

      writeDumpChunk(className + ".class", b);
    }
  }

  /**
   * Static, so deduplication spans every writer instance; entries are never removed.
   */
  private static final ConcurrentHashMap<String, Set<Integer>> dumpedClassHashes = new ConcurrentHashMap<String, Set<Integer>>();

  /**
   * Writes a header line, a 'NAME <name>.class' line, then the body. The flush in finally runs
   * even if the body fails, and a flush error is printed rather than thrown so it cannot hide the
   * body's exception.
   */
  private void writeDumpChunk(String className, byte[] b) throws IOException {
    Writer writer = this.writer;

    writer.write(CHUNK_HEADER);
    writer.write(NAME_PREFIX);
    writer.write(className);
    writer.write(NEWLINE);
    try {
      if (dumpAsm) {
        writeAsmChunk(writer, b);
      } else {
        writeBase64Chunk(writer, b);
      }
    } finally {
      try {
        writer.flush();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Writes a blank line and a begin marker, then the whole class as one unwrapped Base64 line,
   * then an end marker and a blank line.
   */
  private static void writeBase64Chunk(Writer writer, byte[] b) throws IOException {
    writer.write(NEWLINE);
    writer.write(BASE64_BEGIN);
    writer.write(NEWLINE);

    writer.write(Base64.getEncoder().encodeToString(b));

    writer.write(NEWLINE);
    writer.write(BASE64_END);
    writer.write(NEWLINE);
    writer.write(NEWLINE);
  }

  /**
   * Renders the class with ASM's TraceClassVisitor and Textifier into memory, then writes that
   * text between blank lines.
   */
  private static void writeAsmChunk(Writer writer, byte[] b) throws IOException {
    writer.write(NEWLINE);
    ClassReader reader = new ClassReader(b);
    StringWriter out = new StringWriter();

    reader.accept(new TraceClassVisitor(null, new Textifier(), new PrintWriter(out)), 0);

    writer.write(out.toString());

    writer.write(NEWLINE);
  }

  /**
   * Either epoch milliseconds such as '12345' or the shared pattern in LogDateFormat.
   */
  private static String formatDate(Date date) {
    if (LogFileSettings.isEpochTimestamps()) {
      return String.valueOf(date.getTime());
    } else {
      return LogDateFormat.dateFormat.format(date);
    }
  }

  /**
   * Example: thread tag '3', inner tag 'Core' and level label 'INFO' give '<time> INFO [3] [Core]
   * message'. mainTag appears only when LogConfig enables thread tags.
   */
  private void writeLine(String mainTag, String str, String innerTag, String levelName) throws IOException {
    // Line format spec: %time_s %logLevel_s [%groupTag] [%tag] %message_s%NEWLINE
    StringBuilder line = new StringBuilder();

    line.append(formatDate(new Date())).append(" ");
    line.append(levelName).append(" ");

    if (LogConfig.isThreadTagEnabled() && mainTag != null) {
      line.append('[').append(mainTag).append("] ");
    }

    // Write tag if present
    if (innerTag != null) {
      line.append('[').append(innerTag).append("] ");
    }

    // Write message
    line.append(str);

    Writer writer = this.writer;
    char[] chars = new char[line.length()];
    line.getChars(0, line.length(), chars, 0);
    try {
      writer.write(chars);
      writer.write(NEWLINE);
    } finally {
      // Flushes after every line so each line reaches the file at once; this also runs if the
      // write throws.
      writer.flush();
    }
  }
}
