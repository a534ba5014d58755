/*
 * Writes timestamped log lines to a file next to the location given by
 * ReloadException.getLocation, and the single instance behind it is created lazily on the first
 * log call. The rebel.log system property controls three things: its presence enables the file, a
 * value of "true" selects plain output, and its value picks which class dumps are written. Unless
 * plain output is selected, the constructor makes a fresh DES key, encrypts its encoded bytes with
 * the RSA public key from LicensePublicKey and writes the result as the file's first base64 chunk.
 * After that, each dump entry is DES-encrypted and written as another chunk, and all writing goes
 * through the synchronized log(String, boolean).
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import com.talnolio.licensing.LicensePublicKey;

/*
 * Default logging of rebel
 */
public class RebelLog {
    /**
     * Not final because any initialization failure sets it to false, which turns every later log
     * call into a no-op.
     */
    private static boolean FILE_ENABLED = System.getProperty("rebel.log") != null;
    /**
     * Boolean.getBoolean is true only for the value "true" ignoring case, so "rebel.log=all"
     * enables the file but keeps encrypted dumps.
     */
    private static boolean LOG_LEVEL_TRUE = Boolean.getBoolean("rebel.log");
    private static final Set DUMP = new HashSet();
    private static boolean dumpAll = false;
    private java.io.FileWriter fileWriter = null;
    private Cipher desCipher = null;
    private static RebelLog instance = null;
    /**
     * Stops a log call made again from inside log on the same thread from writing, while
     * synchronization makes other threads wait instead.
     */
    private static boolean isLogging = false;
    private static final String CHUNK_START_STRING = "-------- BASE64 CHUNK --------";
    private static final String CHUNK_END_STRING = "-------- EOF BASE64 CHUNK --------";

    static {
        // rebel.log selects which dumps are written: "all" or a comma separated list
        String debugProp = System.getProperty("rebel.log");
        // For example "com.A,com.B" gives DUMP {"com.A", "com.B"}, and "all" alone switches
        // dumpAll on instead.
        if (debugProp != null) {
            if (debugProp.equals("all")) {
                dumpAll = true;
            }
            else {
                String[] classes = debugProp.split(",");
                for (int i = 0; i < classes.length; i++)
                    DUMP.add(classes[i]);
            }
        }
    }

    /**
     * The key must exist before the file is opened, because the encrypted key is the first thing
     * written to it.
     */
    private RebelLog() {
        byte[] key = null;
        if (!LOG_LEVEL_TRUE) {
            Exception exception = null;
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("DES");
                SecretKey desKey = keyGenerator.generateKey();
                desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                desCipher.init(Cipher.ENCRYPT_MODE, desKey);
                PublicKey rsaKey = LicensePublicKey.getPublicKey();
                key = encryptRsa(desKey.getEncoded(), (RSAPublicKey) rsaKey);
            }
            catch (InvalidKeySpecException ikse) {
                exception = ikse;
            }
            catch (InvalidKeyException ike) {
                exception = ike;
            }
            catch (NoSuchAlgorithmException nsae) {
                exception = nsae;
            }
            catch (NoSuchPaddingException nspe) {
                exception = nspe;
            }
            catch (ClassPatchException cpe) {
                exception = cpe;
            }
            // Any key setup failure only reports the problem and clears FILE_ENABLED, and the
            // constructor still goes on to open the file.
            if (exception != null) {
                FILE_ENABLED = false;
                System.err.println("Unable to initialize logging facility. See the exception. This is not fatal.");
                exception.printStackTrace();
            }
        }
        try {
            File logFile = ReloadException.getLocation();
            File f = new File(logFile.getParentFile(), "JavaRebel.log");
            if (!f.exists())
                f.createNewFile();
            // The FileWriter is not opened in append mode, so each new instance truncates the
            // previous log.
            fileWriter = new java.io.FileWriter(f);
            if (!LOG_LEVEL_TRUE)
                writeBytesAsB64String(key);
            System.out.println("JavaRebel: Starting logging to file: " + f);
        }
        catch (FileNotFoundException fnfe) {
            FILE_ENABLED = false;
            System.err.println("Unable to initialize logging facility. See the exception. This is not fatal.");
            fnfe.printStackTrace();
        }
        catch (IOException iae) {
            FILE_ENABLED = false;
            System.err.println("Unable to initialize logging facility. See the exception. This is not fatal.");
            iae.printStackTrace();
        }
    }

    /**
     * Frames the bytes between start and end marker lines; flushing in finally pushes out partial
     * output even if a write throws, and flush errors are printed rather than raised.
     */
    private void writeBytesAsB64String(byte[] keyBytes) throws IOException {
        try {
            fileWriter.write("\n" + CHUNK_START_STRING + "\n");
            fileWriter.write(Base64Encoder.encode(keyBytes));
            fileWriter.write("\n" + CHUNK_END_STRING + "\n");
        }
        finally {
            try {
                fileWriter.flush();
            }
            catch (Throwable swallow) {
                swallow.printStackTrace();
            }
        }
    }

    public static boolean isEnabled() {
        return FILE_ENABLED;
    }

    /**
     * Writes an empty entry to the log and a blank line to standard output.
     */
    public static void echo() {
        log("", false);
        System.out.println();
    }

    public static void echo(String text) {
        log(text, false);
        System.out.println(text);
    }

    public static void log(String text) {
        log(text, false);
    }

    /**
     * Builds "[date time] text" with a short date and long time in the default locale, then writes
     * an encrypted chunk for dumps when not plain, or a plain line for ordinary entries; a dump in
     * plain mode writes nothing.
     */
    public synchronized static void log(String text, boolean dumpNow) {
        if (isEnabled() && !isLogging) {
            isLogging = true;
            try {
                StringBuffer buf = new StringBuffer();
                buf.append('[');
                buf.append(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.LONG).format(new Date()));
                buf.append("] ");
                buf.append(text);
                String dateStr = buf.toString();
                try {
                    // The constructor may clear FILE_ENABLED, which is why it is checked again
                    // right after.
                    if (instance == null)
                        instance = new RebelLog();
                    if (isEnabled()) {
                        if (!LOG_LEVEL_TRUE && dumpNow) {
                            // getBytes uses the platform charset, and doFinal resets the cipher,
                            // so each entry is encrypted on its own with the same key.
                            byte[] contents = instance.desCipher.doFinal(dateStr.getBytes());
                            instance.writeBytesAsB64String(contents);
                        }
                        else if (!dumpNow) {
                            try {
                                instance.fileWriter.write(dateStr + System.getProperty("line.separator"));
                            }
                            finally {
                                try {
                                    instance.fileWriter.flush();
                                }
                                catch (Throwable swallow) {
                                    swallow.printStackTrace();
                                }
                            }
                        }
                        // ignore, if not logging and dumping now
                        return;
                    }
                }
                catch (IllegalStateException ise) {
                    // A failed entry is reported on standard output and dropped, and because
                    // FILE_ENABLED stays set, later calls try again.
                    System.out.println("JavaRebel: Unable to write log entry. See exception. This is not fatal.");
                    ise.printStackTrace();
                    return;
                }
                catch (IllegalBlockSizeException ibse) {
                    System.out.println("JavaRebel: Unable to write log entry. See exception. This is not fatal.");
                    ibse.printStackTrace();
                    return;
                }
                catch (BadPaddingException bpe) {
                    System.out.println("JavaRebel: Unable to write log entry. See exception. This is not fatal.");
                    bpe.printStackTrace();
                    return;
                }
                catch (IOException ioe) {
                    System.out.println("JavaRebel: Unable to write log entry. See exception. This is not fatal.");
                    ioe.printStackTrace();
                    return;
                }
            }
            finally {
                // Runs on every path, including exceptions, so logging can never stay blocked.
                isLogging = false;
            }
        }
    }

    /**
     * Sends the full stack trace text both to the log and to standard output.
     */
    public static void errorEcho(Throwable error) {
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        echo(sw.getBuffer().toString());
    }

    public static void error(Throwable error) {
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        log(sw.getBuffer().toString(), false);
    }

    public static void dump(String className, byte[] bytecode) {
        // Because && binds tighter than ||, this reads enabled && ((dumpAll && name isn't "refl")
        // || listed), so with "all" the name "refl" is never dumped.
        if (RebelLog.isEnabled() && (dumpAll && !className.equals("refl") || DUMP.contains(className))) {
            log(ClassBytecodeHelper.disassemble(bytecode), true);
        }
    }

    /**
     * Wraps RsaCipher in PkcsEncoding, builds key parameters from the key's modulus and public
     * exponent, and transforms the whole array in one call.
     */
    private byte[] encryptRsa(byte[] methodName, RSAPublicKey key) throws ClassPatchException {
        RsaCipher rsaCipher = new RsaCipher();
        StreamTransformer encrypter = new PkcsEncoding(rsaCipher);
        encrypter.init(true, new RsaKeyParameters(false, key.getModulus(), key.getPublicExponent()));
        return encrypter.transform(methodName, 0, methodName.length);
    }

}
