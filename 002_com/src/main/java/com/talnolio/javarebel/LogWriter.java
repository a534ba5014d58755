/*
 * Owns one log file. Start opens it, possibly switching to a numbered sibling that can be locked,
 * then writes the header and a startup line before marking the writer started. Each message event
 * becomes one timestamped line, flushed at once. Each class-dump event becomes a notice line plus,
 * the first time a given class name and content hash are seen, a chunk holding the bytes as Base64
 * or as a bytecode listing. Stop closes the stream. Logging needs start first, because the writer
 * field stays null until openFile runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes messages to a log file.
 */
public class LogWriter implements LogTarget {

    private static final String encoding = "UTF-8";


    private static final String lineSeparator = System.getProperty("line.separator");

    private static final String chunkHeader  = "-------- CHUNK HEADER --------" + lineSeparator;
    private static final String nameLabel = "NAME ";
    private static final String base64Begin = "-------- BASE64 CHUNK --------";
    private static final String base64End = "-------- EOF BASE64 CHUNK --------";
    /**
     * Read once at class load; when set, every chunk in this JVM is written as a bytecode listing
     * instead of Base64.
     */
    private static final boolean dumpAsm = PluginConfig.getSetting("rebel.log.dump_asm", false);

    private Writer writer;
    private File currentFile;

    private boolean started = false;
    private boolean stopped = false;

    private final File baseFile;
    private final boolean append;
    private final boolean rotate;
    private final boolean writeHeaderEnabled;

    /**
     * Maps a class name to the set of 32-bit content hashes already dumped, so an identical copy
     * is only noted while a changed version is written again.
     */
    private final Map<String, Set<Integer>> dumpedClassHashes = new HashMap<String, Set<Integer>>();

    public LogWriter(File baseFile, boolean append) {
        this(baseFile, append, false, false);
    }

    /**
     * The base file is stored as an absolute path, so the sibling names built in openFile carry
     * the full directory.
     */
    public LogWriter(File baseFile, boolean append, boolean rotate, boolean writeHeader) {
        this.baseFile = baseFile.getAbsoluteFile();
        this.append = append;
        this.rotate = rotate;
        this.writeHeaderEnabled = writeHeader;
    }

    public void start() throws IOException {
        openFile();

        // The header and startup line are written only when enabled, and always before started
        // turns true.
        if (writeHeaderEnabled) {
            writeHeader();
            // output JVM started message
            writeStartupMessage();
        }

        started = true;
    }

    protected void writeStartupMessage() throws IOException {
        writeLine(
            "?",
            "Started logging for JRebel " + PluginConfig.getSpecificationVersion() + ", build "  + PluginConfig.getImplementationVersion() +
                " (" + PluginConfig.getImplementationBuild() + ")",
            "Core-Logger",
            LogLevel.levelName(4)
        );
    }

    public boolean isStarted() {
         return started;
    }

    /**
     * Close errors are swallowed, so stop always sets stopped; a writer that was never opened is
     * simply marked stopped.
     */
    public void stop() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Exception ignored) {
        }
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Events other than LogMessageEvent and ClassDumpEvent pass the filter but write nothing.
     */
    public void log(LogEvent event) throws IOException {
        // quick filter out already disable thread
        if (event.shouldLog()) {
            if (event instanceof LogMessageEvent) {
                LogMessageEvent messageEvent = (LogMessageEvent) event;
                writeLine(messageEvent.threadId, messageEvent.message, messageEvent.loggerName, LogLevel.levelName(messageEvent.level));
            } else if (event instanceof ClassDumpEvent) {
                ClassDumpEvent dumpEvent = (ClassDumpEvent) event;
                logClassDump(dumpEvent.threadId, dumpEvent.loggerName, dumpEvent.className, dumpEvent.bytes);
            }
        }
    }

    public File getFile() {
        return currentFile;
    }

    protected void openFile() throws IOException {
        // The base file is created up front even in rotate mode, so it exists whichever file ends
        // up open.
        if (!baseFile.exists()) {
            baseFile.getParentFile().mkdirs();
            baseFile.createNewFile();
        }

        FileOutputStream out = null;
        FileLock lock = null;

        // NB - never delete/rename rebel.log by our own
        if (rotate) {
            currentFile = baseFile;
            String baseFileName = baseFile.getPath();
            int extensionIndex = baseFileName.lastIndexOf('.');
            // For example, "/logs/rebel.log" splits into "/logs/rebel" and ".log", giving
            // "/logs/rebel-1.log". In "/a.d/rebel" the only dot comes before the last separator,
            // so the extension is empty and the siblings are "/a.d/rebel-1" and so on.
            if (extensionIndex <= baseFileName.lastIndexOf(File.separatorChar)) {
                extensionIndex = baseFileName.length();
            }
            String baseNameWithoutExtension = baseFileName.substring(0, extensionIndex);
            String extension = baseFileName.substring(extensionIndex);

            // Up to ten files are tried: the base file, then suffixes -1 to -9, and the name built
            // after the last attempt is never used. The first file whose lock is granted is
            // truncated, so in rotate mode the chosen file never keeps old content.
            for (int i = 0; i < 10; i++) {
                try {
                    out = new FileOutputStream(currentFile, true);
                    lock = out.getChannel().tryLock();
                    if (lock != null) {
                        out.getChannel().truncate(0); // erase file
                        break;
                    } else {
                        // another process holds the lock
                        if (!LogLevel.isSilent()) {
                            System.out.println(PluginConfig.getImplementationTitle() + ": " + "Failed acquired lock: " + currentFile);
                        }
                    }
                } catch (Exception ignored) {
                    if (!LogLevel.isSilent()) {
                        System.out.println(PluginConfig.getImplementationTitle() + ": " + "Failed to lock: " + currentFile + " reason " + ignored);
                    }
                } finally {
                    try {
                        // keep the stream open while it holds the lock
                        if (out != null && lock == null) {
                            out.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
                currentFile = new File(baseNameWithoutExtension + "-" + (i + 1) + extension);
            }
        }

        // Reached without rotation, or when no candidate could be locked. The base file is then
        // opened without a lock, appending or truncating according to append.
        if (lock == null) {
            currentFile = baseFile;
            out = new FileOutputStream(currentFile, append);
        }

        try {
            // If UTF-8 is refused, the platform default charset is used.
            writer = new OutputStreamWriter(out, encoding);
        } catch (UnsupportedEncodingException e) {
            writer = new OutputStreamWriter(out);
        }
    }

    private void writeHeader() throws IOException {
        LogHeader header = new LogHeader();
        header.writeHeader(writer);
    }

    private void logClassDump(String thread, String name, String typeName, byte[] buf) throws IOException {
        String level = LogLevel.levelName(5);
        // The same bytes for com/foo/Bar a second time give the same hash and only the "already
        // dumped" line. Different bytes under that name add a new hash and are dumped again.
        final int hash32 = MiscUtil.hash32(buf);
        final String hex = Integer.toHexString(hash32);
        Set<Integer> hashes = dumpedClassHashes.computeIfAbsent(typeName, k -> new HashSet<Integer>());
        if (hashes.add(hash32)) {
            // this is the first time we encounter this class
            writeLine(thread, "Dumping class '" + typeName + "' (" + hex + ")", name, level);
            writeChunk(typeName + ".class", buf);
        } else {
            // a copy of this class has already been dumped
            writeLine(thread, "Class '" + typeName + "' (" + hex + ") already dumped, skipping", name, level);
        }
    }

    /**
     * A chunk is laid out as the chunk header line, "NAME " plus the file name, then the encoded
     * body. The flush runs even when encoding throws, and a flush failure is printed rather than
     * thrown, so it cannot replace the encoding error.
     */
    private void writeChunk(String fileName, byte[] buf) throws IOException {
        final Writer out = writer;
        out.write(chunkHeader);
        out.write(nameLabel);
        out.write(fileName);
        out.write(lineSeparator);

        try {
            if (dumpAsm) {
                writeAsmChunk(out, buf);
            } else {
                writeBase64Chunk(out, buf);
            }
        } finally {
            try {
                out.flush();
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }
    }

    private static void writeBase64Chunk(Writer out, byte[] buf) throws IOException {
        out.write(lineSeparator);
        out.write(base64Begin);
        out.write(lineSeparator);
        out.write(Base64.getEncoder().encodeToString(buf));
        out.write(lineSeparator);
        out.write(base64End);
        out.write(lineSeparator);
        out.write(lineSeparator);
    }

    private static void writeAsmChunk(Writer out, byte[] buf) throws IOException {
        out.write(lineSeparator);

        BytecodeReader bcr = new BytecodeReader(buf);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        bcr.accept(new BytecodePrinter(null, new BytecodePrinterFormat(), pw), 0);

        out.write(sw.toString());
        out.write(lineSeparator);
    }

    /**
     * When the timestamp setting is on, the raw epoch milliseconds are written; otherwise the
     * instant is formatted with LogTimestampFormat.
     */
    private static void appendTimestamp(StringBuilder sb, long timestamp) {
        if (LogSettings.isTimestampOn()) {
            sb.append(timestamp);
        } else {
            LogTimestampFormat.FORMATTER.formatTo(Instant.ofEpochMilli(timestamp), sb);
        }
    }

    /**
     * A line holds the timestamp, the level, the thread name in brackets, the logger name in
     * brackets, then the message and a line separator. The message must not be null, because its
     * length sizes the buffer. Flushing after every line keeps the file current even if the
     * process ends without stop.
     */
    private void writeLine(String threadName, String message, String name, String level) throws IOException {
        StringBuilder sb = new StringBuilder(64 + message.length());
        appendTimestamp(sb, System.currentTimeMillis());
        sb.append(' ').append(level).append(" ");
        sb.append('[').append(threadName).append("] ");
        sb.append('[').append(name).append("] ").append(message).append(lineSeparator);

        final Writer out = this.writer;
        final char[] buf = new char[sb.length()];
        sb.getChars(0, sb.length(), buf, 0);

        try {
            out.write(buf);
        } finally {
            out.flush();
        }
    }

}
