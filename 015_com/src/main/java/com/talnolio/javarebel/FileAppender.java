/*
 * Writes log lines, encrypted blobs and class dumps to one file through a UTF-8 writer. start
 * opens the file, optionally locking it and moving to a numbered sibling, then writes a header and
 * a banner when asked; every write path uses the writer it sets, so start must come first. append2
 * turns text requests into ThresholdGroups sent to logMessage, and byte requests into
 * ClassDumpGroups sent to dumpClass, each only when the group reports enabled. Encrypted output
 * first emits, once per appender, a random session key wrapped with a fixed RSA public key, then
 * base64 chunks encrypted under that key, and a static map shared by all instances records which
 * class contents were already dumped.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.talnolio.bundled.org.bouncycastle.crypto.CryptoException;
import com.talnolio.bundled.org.bouncycastle.crypto.InvalidCipherTextException;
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
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileAppender implements LogAppender {
   private static final String ENCODING = "UTF-8";
   private static final String LINE_SEPARATOR = System.getProperty("line.separator");
   private static final String CHUNK_HEADER = "-------- CHUNK HEADER --------" + LINE_SEPARATOR;
   private static final String NAME_PREFIX = "NAME ";
   private static final String BASE64_CHUNK_START = "-------- BASE64 CHUNK --------" + LINE_SEPARATOR;
   private static final String BASE64_CHUNK_END = "-------- EOF BASE64 CHUNK --------" + LINE_SEPARATOR;
   /**
    * Set by openFile; null until start has run.
    */
   private Writer writer;
   /**
    * Session cipher created lazily by initCipher; its wrapped key is written to the file before
    * any data it encrypts.
    */
   private Cipher cipher = null;
   /**
    * The file actually opened, which differs from file when locking moved to a numbered name; null
    * before openFile.
    */
   private File currentFile;
   private boolean started = false;
   private boolean closed = false;
   private final File file;
   private final boolean append;
   private final boolean useLocking;
   private final boolean writeHeader;
   private final boolean encrypted;
   /**
    * Per class name, the content hashes already dumped; static, so an instance skips a class body
    * that any FileAppender in the JVM has written.
    */
   private static final ConcurrentHashMap<String, Set<Integer>> dumpedHashes = new ConcurrentHashMap<>();

   public FileAppender(File file, boolean append) {
      this(file, append, false, false, false);
   }

   public FileAppender(File file, boolean append, boolean useLocking, boolean writeHeader, boolean encrypted) {
      this.file = file.getAbsoluteFile();
      this.append = append;
      this.useLocking = useLocking;
      this.writeHeader = writeHeader;
      this.encrypted = encrypted;
   }

   @Override
   public void start() throws IOException {
      this.openFile();
      // Header and banner go right after opening, before started is set, so they lead the file.
      if (this.writeHeader) {
         this.writeHeaderBlock();
         this.logStartBanner();
      }

      this.started = true;
   }

   protected void logStartBanner() throws IOException {
      this.logMessage(null, "Started logging for JRebel " + RebelSettings.getSpecificationVersion2() + ", build " + RebelSettings.getImplementationVersion2() + " (" + RebelSettings.getImplementationBuild() + ")", null, false, LogLevels.levelLabel(LogLevels.LEVEL_INFO));
   }

   @Override
   public boolean isStarted() {
      return this.started;
   }

   @Override
   public void stop() {
      // Close errors are swallowed so that stop always marks the appender closed.
      try {
         if (this.writer != null) {
            this.writer.close();
         }
      } catch (Exception ignored) {
      }

      this.closed = true;
   }

   @Override
   public boolean isStopped() {
      return this.closed;
   }

   /**
    * A text request is written as a ThresholdGroup, a class dump as a ClassDumpGroup.
    */
   @Override
   public void append2(LogRequest request) throws IOException {
      // Any other request type is ignored.
      if (request instanceof TextLogRequest) {
         TextLogRequest r = (TextLogRequest) request;
         this.write(new ThresholdGroup(r.appenders, r.threshold, r.source, r.message, r.category, r.encrypted, r.forced));
      } else if (request instanceof BytesLogRequest) {
         BytesLogRequest r = (BytesLogRequest) request;
         this.write(new ClassDumpGroup(r.appenders, r.message, r.data, r.alwaysWrite));
      }
   }

   public void write(AppenderGroup group) throws IOException {
      // Disabled groups, and groups of neither subtype, produce no output.
      if (group.isEnabled()) {
         if (group instanceof ThresholdGroup) {
            ThresholdGroup tg = (ThresholdGroup) group;
            this.logMessage(tg.label, tg.source, tg.key, tg.enabledFlag, LogLevels.levelLabel(tg.threshold));
         } else if (group instanceof ClassDumpGroup) {
            ClassDumpGroup cdg = (ClassDumpGroup) group;
            this.dumpClass(cdg.className, cdg.classBytes);
         }

      }
   }

   public File getFile() {
      return this.currentFile;
   }

   protected void openFile() throws IOException {
      // Creating parent directories and the file first lets the stream open on a first run.
      if (!this.file.exists()) {
         this.file.getParentFile().mkdirs();
         this.file.createNewFile();
      }

      FileOutputStream fos = null;
      FileLock lock = null;
      // With locking, up to ten names are tried in turn: the file itself, then base-1 through
      // base-9 with the extension kept after the number.
      if (this.useLocking) {
         this.currentFile = this.file;
         String filePath = this.file.getPath();
         // The extension starts at the last character with code 46; if that lies at or before the
         // last separator, or is absent, the whole path is the base and the extension is empty.
         int dotIndex = filePath.lastIndexOf(46);
         if (dotIndex <= filePath.lastIndexOf(File.separatorChar)) {
            dotIndex = filePath.length();
         }
         String pathBase = filePath.substring(0, dotIndex);
         String pathExtension = filePath.substring(dotIndex);
         int maxRetries = 10;

         // Try to lock the log file, moving on to numbered file names while it is locked elsewhere
         for(int tryCount = 0; tryCount < maxRetries; ++tryCount) {
            try {
               // Opened in append mode so that the open itself does not wipe a file another
               // process holds; the content is cut to zero only after tryLock succeeds.
               fos = new FileOutputStream(this.currentFile, true);
               lock = fos.getChannel().tryLock();
               if (lock != null) {
                  fos.getChannel().truncate(0L);
                  break;
               }

               // Failures are reported on standard out only when LogLevels says echo is not
               // allowed.
               if (!LogLevels.isEchoAllowed()) {
                  System.out.println(RebelSettings.getImplementationTitle() + ": Failed acquired lock: " + this.currentFile);
               }
            } catch (Exception e) {
               if (!LogLevels.isEchoAllowed()) {
                  System.out.println(RebelSettings.getImplementationTitle() + ": Failed to lock: " + this.currentFile + " reason " + e);
               }
            } finally {
               try {
                  // A stream that did not get the lock is closed, while the locked one stays open
                  // because closing it would release the lock.
                  if (fos != null && lock == null) {
                     fos.close();
                  }
               } catch (Exception ignored) {
               }

            }

            // Next name to try: after attempt 0 the suffix is -1, after attempt 1 it is -2, and so
            // on.
            this.currentFile = new File(pathBase + "-" + (tryCount + 1) + pathExtension);
         }
      }

      // Locking off, or all ten names were locked: fall back to the configured file, opened with
      // the append flag, so false truncates it.
      if (lock == null) {
         this.currentFile = this.file;
         fos = new FileOutputStream(this.currentFile, this.append);
      }

      try {
         // UTF-8 is requested by name; the fallback uses the platform charset if that name is
         // rejected.
         this.writer = new OutputStreamWriter(fos, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         this.writer = new OutputStreamWriter(fos);
      }

   }

   private void initCipher() throws IOException {
      // Runs once per appender: the random session key is wrapped with the fixed public key and
      // written as the first base64 chunk, so a reader can recover the key before any data
      // encrypted under it.
      if (this.encrypted && this.cipher == null) {
         this.cipher = CipherFactory.createRandomCipher();
         byte[] data = encryptWithDefaultCipher(this.cipher.getKey());
         this.writeBase64Chunk(data);
      }
   }

   private void writeHeaderBlock() throws IOException {
      (new LogHeader()).writeHeader(this.writer);
   }

   private void dumpClass(String className, byte[] classBytes) throws IOException {
      String category = LogLevels.levelLabel(LogLevels.LEVEL_DEBUG);
      // Duplicates are found per class name by hash32 of the bytes, so new bytes for the same
      // class are dumped again while identical bytes are skipped.
      int classHash = ClassPathUtils.hash32(classBytes);
      String hashHex = Integer.toHexString(classHash);
      Set<Integer> classDumpedHashes = dumpedHashes.get(className);
      // The sequence get, then putIfAbsent, then get again leaves two threads racing on a new name
      // sharing one set.
      if (classDumpedHashes == null) {
         dumpedHashes.putIfAbsent(className, Collections.synchronizedSet(new HashSet<>()));
         classDumpedHashes = dumpedHashes.get(className);
      }

      // add returns false when the hash is already present, which selects the skip message.
      if (classDumpedHashes.add(classHash)) {
         this.logMessage(null, "Dumping class '" + className + "' (" + hashHex + ")", null, false, category);
         this.writeClassChunk(className + ".class", classBytes);
      } else {
         this.logMessage(null, "Class '" + className + "' (" + hashHex + ") already dumped, skipping", null, false, category);
      }

   }

   private void writeClassChunk(String name, byte[] data) throws IOException {
      // Run before the chunk header, so when this is the first encrypted output the key chunk
      // comes ahead of the class name.
      this.initCipher();
      Writer out = this.writer;
      out.write(CHUNK_HEADER);
      out.write("NAME ");
      out.write(name);
      out.write(LINE_SEPARATOR);
      // Without encryption only the chunk header and name are written, followed by a warning line;
      // the class bytes are not written in plain form.
      if (this.encrypted) {
         this.writeBase64Chunk(this.encrypt(data));
      } else {
         this.logMessage(null, "Cannot dump class, encryption disabled for this appender.", null, false, LogLevels.levelLabel(LogLevels.LEVEL_WARN));
      }

   }

   private void writeBase64Chunk(byte[] data) throws IOException {
      try {
         Writer out = this.writer;
         out.write(LINE_SEPARATOR);
         out.write(BASE64_CHUNK_START);
         out.write(Base64.getEncoder().encodeToString(data));
         out.write(LINE_SEPARATOR);
         out.write(BASE64_CHUNK_END);
         out.write(LINE_SEPARATOR);
      } finally {
         try {
            this.writer.flush();
         } catch (Throwable e) {
            e.printStackTrace();
         }

      }

   }

   private static DateFormat dateFormat() {
      return LogDateFormats.DATE_FORMAT;
   }

   private static String formatDate(Date date) {
      // With timestamps enabled in LogConfig, the line starts with raw epoch milliseconds, for
      // example 1000 for one second past the epoch; otherwise it starts with the shared formatted
      // date.
      return LogConfig.isTimestampEnabled() ? String.valueOf(date.getTime()) : dateFormat().format(date);
   }

   private void logMessage(String label, String message, String key, boolean encrypt, String threshold) throws IOException {
      StringBuilder sb = new StringBuilder();
      // Line layout: date, level label, an optional [label] when LogConfig's thread-name setting
      // is on, an optional [key], then the message.
      sb.append(formatDate(new Date())).append(" ");
      sb.append(threshold).append(" ");
      if (LogConfig.getThreadNameSetting(true) && label != null) {
         sb.append('[').append(label).append("] ");
      }

      if (key != null) {
         sb.append('[').append(key).append("] ");
      }

      sb.append(message);
      // An encrypted entry becomes one base64 chunk of the whole formatted line. On an appender
      // without encryption a plain notice replaces it, and because that recursive call passes
      // encrypt=false it stops after one level.
      if (encrypt) {
         if (this.encrypted) {
            this.initCipher();
            this.writeBase64Chunk(this.encrypt(sb.toString().getBytes()));
         } else {
            this.logMessage(label, "Skipped encrypted message, no cipher set.", key, false, threshold);
         }
      } else {
         Writer wr = this.writer;
         char[] chars = new char[sb.length()];
         sb.getChars(0, sb.length(), chars, 0);

         try {
            wr.write(chars);
            wr.write(LINE_SEPARATOR);
         } finally {
            // Flushing after every line, even on failure, puts each line in the file before the
            // next call.
            wr.flush();
         }
      }

   }

   /**
    * Used only for the session key, which is encrypted under the fixed key from PublicKeyHolder with a
    * padded asymmetric cipher.
    */
   private static byte[] encryptWithDefaultCipher(byte[] data) throws IOException {
      RSAEngine engine = new RSAEngine();
      AsymmetricBlockCipher cipher = new PKCS1Encoding(engine);
      cipher.init(true, PublicKeyHolder.getPublicKey());

      try {
         byte[] encrypted = cipher.processBlock(data, 0, data.length);
         return encrypted;
      } catch (InvalidCipherTextException e) {
         throw new IOException("Cannot encrypt log messsage", e);
      }
   }

   private byte[] encrypt(byte[] data) throws IOException {
      try {
         // A CryptoException from the session cipher is rethrown as IOException, so callers only
         // handle I/O failures.
         byte[] encrypted = this.cipher.transform(data);
         return encrypted;
      } catch (CryptoException e) {
         throw new IOException("Cannot encrypt log message", e);
      }
   }
}
