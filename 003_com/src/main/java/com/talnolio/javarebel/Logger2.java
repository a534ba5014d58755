/*
 * Writes a log file made of a header, plain timestamped lines and Base64 chunks, using the markers
 * declared below, and takes all of its settings from system properties read once at class load.
 * The static initializer splits rebel.log into dump prefixes, and it creates the single instance
 * only when file output is enabled. The public static methods all lead into the synchronized log
 * or attachment, which append to the instance's shared FileWriter. When dumping or tracing is on,
 * the constructor gets a key object from RandomKeyFactory, writes its bytes RSA-encrypted as the
 * first chunk, and later transforms encrypted entries and class dumps with it. A static isLogging
 * flag blocks re-entrant writes, including those made while the constructor runs.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.talnolio.licensing.LicensePublicKey;

public class Logger2 {
        
    /**
     * Written into the header's VERSION line, so a reader can tell which layout follows.
     */
    private static final String LOG_VERSION = "2";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    //Log file structure markers
    private static final String HEADER_START_LINE = "-------- HEADER --------" + LINE_SEPARATOR;
    private static final String HEADER_VERSION_PREFIX = "VERSION ";
    private static final String HEADER_VERSION_LINE = HEADER_VERSION_PREFIX + LOG_VERSION + LINE_SEPARATOR;
    private static final String HEADER_END_LINE = "-------- EOF HEADER --------" + LINE_SEPARATOR;
    private static final String CHUNK_HEADER_LINE = "-------- CHUNK HEADER --------" + LINE_SEPARATOR;
    private static final String CHUNK_HEADER_NAME_PREFIX = "NAME ";
    private static final String CHUNK_START_LINE = "-------- BASE64 CHUNK --------" + LINE_SEPARATOR;
    private static final String CHUNK_END_LINE = "-------- EOF BASE64 CHUNK --------" + LINE_SEPARATOR;
    
    private static final String LOG_LEVEL_ECHO = "echo"; //Only echoed messages are written to the log file
    private static final String LOG_LEVEL_LOG = "true"; //log(...) calls are written to the log file as well
    private static final String LOG_LEVEL_TRACE = "trace"; //trace output is written too, encrypted entries included
    
    /**
     * True only for the three level words. Any other non-null rebel.log value is treated as a dump
     * list, which is what makes DUMP_ENABLED true.
     */
    private static boolean isLogLevel(String s) {
        return LOG_LEVEL_ECHO.equals(s) ||
               LOG_LEVEL_LOG.equals(s) ||
               LOG_LEVEL_TRACE.equals(s);
    }

    private static volatile String SYS_PROP_REBEL_LOG = System.getProperty("rebel.log");
    
    /**
     * Echo to standard output is switched off only by the exact value "false". Any other value, or
     * none, keeps it on.
     */
    private static volatile boolean STDOUT_DISABLED = System.getProperty("rebel.log.stdout") != null && System.getProperty("rebel.log.stdout").equals("false");    

    /**
     * Example: with rebel.log=echo, FILE_ENABLED is true but LOG_ENABLED is false, so only echo
     * output reaches the file. With rebel.log=true, log(...) lines are written too.
     */
    private static volatile boolean LOG_ENABLED = SYS_PROP_REBEL_LOG != null && !LOG_LEVEL_ECHO.equals(SYS_PROP_REBEL_LOG); //Are log(...) calls written to file?
    /**
     * Tracing can come from rebel.log=trace or from rebel.log.trace=true. In the second case, with
     * rebel.log unset, LOG_ENABLED stays false while file output is still enabled.
     */
    private static volatile boolean TRACE_EANBLED = LOG_LEVEL_TRACE.equals(SYS_PROP_REBEL_LOG) || Boolean.getBoolean("rebel.log.trace"); //Is trace output written to file?
    /**
     * The constructor resets this to false on any failure. That silences every write path that
     * checks isEnabled.
     */
    private static volatile boolean FILE_ENABLED = SYS_PROP_REBEL_LOG != null || TRACE_EANBLED; //Can/should go to log file
    /**
     * A null value or a directory path makes the constructor fall back to jrebel.log in the agent
     * jar's directory.
     */
    private static volatile String LOG_FILE_PATH = System.getProperty("rebel.log.file");

    //Any other value of rebel.log is a list of class name prefixes to dump, or "all"
    private static volatile boolean DUMP_ENABLED = SYS_PROP_REBEL_LOG != null && !isLogLevel(SYS_PROP_REBEL_LOG);
    private static volatile boolean dumpAll = false;
    private static volatile String[] dumps;
    /**
     * Decides whether the constructor creates desCipher. Both traceCrypt and attachment
     * dereference that field.
     */
    private static volatile boolean ENRYPTION_ENABLED = DUMP_ENABLED || TRACE_EANBLED;

    private volatile FileWriter fileWriter = null;
    
    private volatile ByteTransformer desCipher = null;

    /**
     * Stays null when file output was disabled at class load. Every path that reaches the instance
     * checks isEnabled first.
     */
    private static final Logger2 instance;
    private static volatile boolean isLogging = false;
    
    static {
        // Example: "com.foo,org.bar" gives dumps ["com/foo", "org/bar"], matching the
        // slash-separated names given to isDumpable. Level words such as "true" also land here,
        // but attachment refuses to write unless DUMP_ENABLED is true.
        String s = SYS_PROP_REBEL_LOG;
        if (s != null) {
            if ("all".equals(s)) {
                dumpAll = true;
            } else {                
                dumps = s.replace('.', '/').split(",");
            }
        }
        instance = FILE_ENABLED ? createLogger() : null;
    }
    
    /**
     * Runs under the same class lock as log and attachment. Because isLogging is set, any log call
     * reached from the constructor on this thread returns before it touches the still-null
     * instance.
     */
    private synchronized static Logger2 createLogger() {
        //Suppresses logging while the logger itself is being set up
        isLogging = true;
        try {
            return new Logger2();
        } finally {
            isLogging = false;
        }
    }
    
    private Logger2() {
        
        try {
            
            File log = LOG_FILE_PATH == null ? null : new File(LOG_FILE_PATH);
            // An unset or directory path resolves to jrebel.log beside the jar returned by
            // AgentLocator.locate().
            if (log == null || log.isDirectory()) {
                File jarFile = AgentLocator.locate();
                log = new File(jarFile.getParentFile(), "jrebel.log");
            }
            if (!log.exists()) {
                log.createNewFile();
            }   
            
            // FileWriter(File) truncates any existing file, so each start writes a fresh header.
            this.fileWriter = new FileWriter(log);
            if (!STDOUT_DISABLED) {
                System.out.println("JRebel: Starting logging to file: " + log);
            }
                
            this.fileWriter.write(HEADER_START_LINE);
            this.fileWriter.write(HEADER_VERSION_LINE);
            this.fileWriter.write(HEADER_END_LINE);
            
            // Written right after the header, so the encrypted key is the first Base64 chunk and
            // comes before every entry that depends on it.
            if (ENRYPTION_ENABLED) {
                this.desCipher = RandomKeyFactory.generateKey();
                writeBytesAsB64String(encryptRsa(this.desCipher.toBytes()));
            }
    
        } catch (Throwable t) {
            FILE_ENABLED = false;
            System.err.println("Unable to initialize logging facility. See the exception. This is not fatal.");
            t.printStackTrace();
        }
    }
    
    public static boolean isEnabled() {
        return FILE_ENABLED;
    }
    
    public static void echo() {
        if (!STDOUT_DISABLED) {
            System.out.println();
        }
        // Writes a line holding only the timestamp when file output is on.
        log("", false);
    }
    
    public static void echo(String s) {
        if (!STDOUT_DISABLED) {
            System.out.println(s);
        }
        // Echoed text goes to the file whenever file output is on, whatever LOG_ENABLED says.
        log(s, false);
    }
    
    public static void errorEcho(Throwable t) {
        // The trace is rendered to text and echoed only when file output is on, so it also reaches
        // standard output unless that is disabled.
        if (!isEnabled()) return;
        StringWriter tmp = new StringWriter();
        t.printStackTrace(new PrintWriter(tmp));
        echo(tmp.getBuffer().toString());
    }
    
    public static void log(String s) {
        if (!LOG_ENABLED) return;
        log(s, false);
    }
    
    public static void error(Throwable t) {
        // Needs both the log level and file output. With trace enabled only through
        // rebel.log.trace, nothing is written.
        if (!LOG_ENABLED) return;
        if (!isEnabled()) return;
        StringWriter tmp = new StringWriter();
        t.printStackTrace(new PrintWriter(tmp));
        log(tmp.getBuffer().toString(), false);
    }
    
    public static boolean isTraceEnabled() {
        return TRACE_EANBLED;
    }
    
    public static void trace(String s) {
        if (!TRACE_EANBLED) return;
        log(s, false);
    }
    
    public static void traceCrypt(String s) {
        if (!TRACE_EANBLED) return;
        // The whole timestamped line is transformed with desCipher and written as a Base64 chunk
        // instead of plain text.
        log(s, true);
    }
    
    public static void errorTrace(Throwable t) {
        if (!TRACE_EANBLED) return;
        // Delegates to error, so it also needs LOG_ENABLED as well as trace.
        error(t);
    }
    
    public static boolean isDumpable(String name) {
        // Names are slash-separated, as produced for the dumps prefixes. In "all" mode, "refl" and
        // the listed platform and own-package prefixes are skipped, and every other name is
        // dumped.
        if (dumpAll) {
            if (name.equals("refl")) {
                return false;
            }
            
            if (name.startsWith("java") ||
                name.startsWith("javax") ||
                name.startsWith("sun") ||
                name.startsWith("org/zeroturnaround") ||
                name.startsWith("com/talnolio")) {                
                return false;
            }
            return true;
        } else {
            if (dumps == null) {
                return false;
            }
            for (int i = 0; i < dumps.length; i++) {
                // This is a plain prefix test. For example, "com/foo" matches both "com/foo/Bar"
                // and "com/foobar/X".
                if (name.startsWith(dumps[i])) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public static void dump(String name, byte[] bytes) {
        if (!isEnabled()) {
            return;
        }
        
        if (isDumpable(name)) {
            // A plain line announces the dump, then the class bytes follow as an encrypted
            // attachment named name plus ".class".
            log("Dumping class '" + name + "'", false);
            attachment(name + ".class", bytes);
        }
    }
    
    private synchronized static void log(String raw, boolean encrypt) {
        if (!isEnabled()) return;
        if (isLogging) return; //Guards against re-entrant logging
        isLogging = true;
        try {
            StringBuffer tmpString = new StringBuffer();
            tmpString.append('[');
            // The line becomes "[date time] raw", using the default locale with a SHORT date and a
            // LONG time style.
            tmpString.append(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.LONG).format(new Date()));
            tmpString.append("] ");
            tmpString.append(raw);
            
            String line = tmpString.toString();
            if (encrypt) {
                byte[] enc = instance.desCipher.transform(line.getBytes());
                instance.writeBytesAsB64String(enc);
            } else {
                FileWriter fw = instance.fileWriter;
                try {
                    fw.write(line);
                    fw.write(LINE_SEPARATOR);
                } finally {
                    // Flushing in finally pushes each line to the file even when a write throws.
                    fw.flush();
                }
            }
            
        } catch (Throwable t) {
            System.out.println("JRebel: Unable to write log entry. See exception. This is not fatal.");
            t.printStackTrace();
        } finally {
            isLogging = false;
        }
    }
    
    private synchronized static void attachment(String name, byte[] raw) {
        if (!DUMP_ENABLED) return;
        if (isLogging) return; //Guards against re-entrant logging
        isLogging = true;
        try {
            // The chunk header block is the header marker line and then a NAME line, followed by
            // the transformed bytes in the layout that writeBytesAsB64String produces.
            FileWriter fw = instance.fileWriter;
            fw.write(CHUNK_HEADER_LINE);
            fw.write(CHUNK_HEADER_NAME_PREFIX);
            fw.write(name);
            fw.write(LINE_SEPARATOR);
            byte[] enc = instance.desCipher.transform(raw);
            instance.writeBytesAsB64String(enc);
        } catch (Throwable t) {
            System.out.println("JRebel: Unable to write log entry. See exception. This is not fatal.");
            t.printStackTrace();
        } finally {
            isLogging = false;
        }        
    }    
    
    /**
     * Writes the layout separator, start marker, Base64 text, separator and end marker. Flush
     * errors are only printed, so an exception from the writes themselves still reaches the
     * caller.
     */
    private void writeBytesAsB64String(byte[] bytes) throws IOException {
        try {
            FileWriter fw = this.fileWriter;
            fw.write(LINE_SEPARATOR);
            fw.write(CHUNK_START_LINE);
            fw.write(Base64Encoder.encode(bytes));
            fw.write(LINE_SEPARATOR);
            fw.write(CHUNK_END_LINE);
        } finally {
            try {
                this.fileWriter.flush();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
	private static byte[] encryptRsa(byte[] bytes) throws Exception {
        RsaCipher2 cipher = new RsaCipher2();
        BufferTransform c = new RsaCipher(cipher);
        // The key from LicensePublicKey.loadPublicKey() is used, and the whole array is
        // transformed in a single call.
        c.configure(true, LicensePublicKey.loadPublicKey());
        return c.transform(bytes, 0, bytes.length);
    }
}
