/*
 * Builds and applies binary patches between two zip archives. makeDiff walks every entry of the
 * target archive. New entries, directories and small entries are stored whole; the rest are stored
 * as a GDiff delta against the same-named source entry, under the entry name plus .gdiff. Every
 * visited name goes into a list entry, and MD5 checksums of source and target entries go into a
 * properties entry. patch reads the list back and rebuilds each named entry from a stored copy, an
 * unchanged source entry, or the source entry run through its delta, checking each against the
 * recorded checksums when the properties entry exists. Entries found only in the source are never
 * listed, so a patched archive does not contain them.
 */
package com.talnolio.liverebel.util;

import com.nothome.delta.Delta;
import com.nothome.delta.GDiffPatcher;
import com.nothome.delta.GDiffWriter;
import com.nothome.delta.RandomAccessFileSeekableSource;
import com.nothome.delta.SeekableSource;
import com.talnolio.javarebel.cB;
import com.talnolio.javarebel.cz;
import com.talnolio.javarebel.vm;
import com.talnolio.javarebel.vn;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

public class ZipDiffUtil {

  /**
   * Separates the source and result checksums inside one properties value, e.g. "a1 b2";
   * patchEntry splits on it.
   */
  private static final String CHECKSUM_VALUE_SEPARATOR = " ";
  /**
   * Written in place of a checksum for an entry absent from one side; patchEntry turns it back
   * into null.
   */
  private static final String CHECKSUM_MISSING = "null";

  /**
   * Property key for an MD5 of the whole source archive; when it is present in the checksums
   * entry, patch refuses a source whose hash differs.
   */
  private static final String FROM_MD5 = "fromFileMD5";

  public static final String META_INF_CHECKSUMS = "META-INF/lr-diff-checksums.properties";

  private static final String META_INF_FILE_LIST = "META-INF/lrdiff.list";

  private static final String GDIFF_SUFFIX = ".gdiff";

  private static final long FOUR_MEGABYTES = 1024 * 1024 * 4;

  private static final int DELTA_CHUNK_SIZE = 8192;

  static final vm log = vn.a(ZipDiffUtil.class);

  /**
   * Returns false for bookkeeping names (delta entries ending in .gdiff and the two META-INF
   * metadata entries) and true for everything else.
   */
  public static boolean isRegularEntry(String name) {
    return !name.endsWith(GDIFF_SUFFIX) &&
        !name.equals(META_INF_FILE_LIST) &&
        !name.equals(META_INF_CHECKSUMS);
  }

  public static void makeDiff(File from, File toJar, ZipOutputStream output) {
    // Temporary files for staging source entries go in the current working directory.
    makeDiff(from, toJar, output, new File("."));
  }

  public static void makeDiff(File from, File toJar, File outJar, File tmpDir) {
    try {
      // Only the failure to open the output file is reported here; failures while diffing surface
      // from the overload as RuntimeException.
      makeDiff(from, toJar, new ZipOutputStream(new FileOutputStream(outJar)), tmpDir);
    } catch (FileNotFoundException e) {
      throw new RuntimeException("Can't open FileOutputStream to " + outJar, e);
    }
  }

  public static void makeDiff(File from, File toJar, ZipOutputStream output, File tmpDir) {
    log.a("Making zip diff: " + from + " -> " + toJar);
    ZipFile source = null;
    // Names are gathered in memory so the list can be written as one entry after all content
    // entries, since a ZipOutputStream holds only one open entry at a time.
    ByteArrayOutputStream filesListArray = new ByteArrayOutputStream();
    PrintWriter filesList = new PrintWriter(new OutputStreamWriter(filesListArray));
    try {
      source = new ZipFile(from);
      ZipEntryDiffCallback callBack = new ZipEntryDiffCallback(source, output, filesList, tmpDir);
      // Each target entry flows through the callback, which writes a content or delta entry to
      // output at once and records its name and checksums.
      ZipUtil.iterate(toJar, callBack);
      filesList.flush();
      cB.a(filesList);
      // The list entry comes after all content entries; patch looks it up by name, so its position
      // in the archive does not matter.
      output.putNextEntry(new ZipEntry(META_INF_FILE_LIST));
      output.write(filesListArray.toByteArray());
      output.closeEntry();

      // Source checksums can only be completed after iteration, because entries stored whole or
      // missing from the target were never hashed on the source side while diffing.
      addCheckSum(callBack.calculateAllFromCheckSums(from), callBack.getToChecksums(), output);
    }
    catch (IOException e) {
      log.d("Unable to create zip diff between " + from.getName() + " and " + toJar.getName(), e);
      throw new RuntimeException(e);
    } finally {
      cB.a(filesList);
      cB.a(output);
      ZipUtil.closeQuietly(source);
    }
  }

  private static Map addCheckSum(Map fromChecksums, Map toChecksums, ZipOutputStream output) throws IOException {
    Properties properties = new Properties();

    // An entry in both archives gets "from to". A source-only entry gets "from null", because
    // remove returns null and string concatenation prints it as null. Removing the key also leaves
    // only target-only names for the next loop.
    for (Map.Entry entry : (Set<Map.Entry>)fromChecksums.entrySet()) {
      Object key = entry.getKey();
      Object value = entry.getValue();

      String toValue = (String)toChecksums.remove(key);
      properties.put(key, value + CHECKSUM_VALUE_SEPARATOR + toValue);
    }
    // What remains exists only in the target, e.g. a new entry with hash h becomes "null h".
    for (Map.Entry entry : (Set<Map.Entry>)toChecksums.entrySet()) {
      Object key = entry.getKey();
      Object value = entry.getValue();
      properties.put(key, CHECKSUM_MISSING + CHECKSUM_VALUE_SEPARATOR + value);
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ZipEntry entry = new ZipEntry(META_INF_CHECKSUMS);

      // Properties.store escapes keys, so entry names containing spaces or colons survive the
      // round trip through load in patch.
      properties.store(out,
          "This file contains MD5 checksums of patch source and result entries" +
              "\nzipEntryName=sourceEntryCheckSum resultEntryCheckSum");

      output.putNextEntry(entry);

      output.write(out.toByteArray());
      output.closeEntry();
    }
    finally {
      cB.a(out);
    }
    return fromChecksums;

  }

  public static void patch(File from, File diff, File result) {
    patch(from, diff, result, null);
  }

  public static void patch(File from, File diff, File result, File tmpDir) {
    try {
      patch(from, diff, new ZipOutputStream(new FileOutputStream(result)), tmpDir);
    } catch (FileNotFoundException e) {
      throw new RuntimeException("Failed to open FileOutputStream to " + result, e);
    }
  }

  /**
   * Applies diff to from and writes every entry named in the diff's list to output; any
   * IOException is logged and rethrown as RuntimeException.
   */
  private static void patch(File from, File diff, ZipOutputStream output, File tmpDir) {
    log.b("Patching zip with a diff: " + from + " -> " + diff);
    ZipFile source = null;
    ZipFile diffZip = null;
    try {
      source = new ZipFile(from);
      diffZip = new ZipFile(diff);
      ZipEntry list = diffZip.getEntry(META_INF_FILE_LIST);
      // Without the list there is no way to know which entries the result should hold, so a zip
      // that is not a patch is rejected before any output is written.
      if (list == null)
        throw new IllegalArgumentException("File " + diff + "is not a patch file," +
            " doesn't contain " + META_INF_FILE_LIST + " entry.");

      // The whole-archive check runs before any entry is written.
      validateSourceIntegrity(from, diffZip);

      Properties properties = null;
      // If the checksums entry is absent, properties stays null, which turns off every per-entry
      // check in patchEntry.
      byte[] packedEntry = ZipUtil.unpackEntry(diff, META_INF_CHECKSUMS);
      if (packedEntry != null) {
        properties = new Properties();
        properties.load(new ByteArrayInputStream(packedEntry));
      }

      BufferedReader br = new BufferedReader(new InputStreamReader(diffZip.getInputStream(list)));
      // Result entries follow the list order, which is the target archive's iteration order at
      // diff time.
      for (String line = br.readLine(); line != null; line = br.readLine()) {
        // The metadata names are skipped so they are never copied into the result.
        if (!META_INF_FILE_LIST.equalsIgnoreCase(line) && !ZipDiffUtil.META_INF_CHECKSUMS.equalsIgnoreCase(line)) {
          patchEntry(source, diffZip, line, output, tmpDir, properties);
        }
      }
      br.close();
    }
    catch (IOException e) {
      log.d("Unable to apply patch to a zip: " + from.getName() + ", patch is " + diff.getName(), e);
      throw new RuntimeException(e);
    } finally {
      ZipUtil.closeQuietly(source);
      ZipUtil.closeQuietly(diffZip);
      cB.a(output);
    }
  }

  /**
   * Checks only when the checksums entry has a fromFileMD5 key; otherwise any source is accepted.
   * A mismatch throws before patching starts.
   */
  private static void validateSourceIntegrity(final File sourceZip, final ZipFile diffZipFile) throws IOException {
    ZipEntry checksumsEntry = diffZipFile.getEntry(META_INF_CHECKSUMS);
    if (checksumsEntry != null) {
      Properties properties = new Properties();
      InputStream zipEntryInputStream = diffZipFile.getInputStream(checksumsEntry);
      try {
        properties.load(zipEntryInputStream);
        String expectedSourceMd5Checksum = properties.getProperty(FROM_MD5);
        if (expectedSourceMd5Checksum != null) {
          String actualSourceMd5Checksum = MD5CheckSum.md5Hex(sourceZip);
          if (!actualSourceMd5Checksum.equals(expectedSourceMd5Checksum)) {
            throw new RuntimeException("Expected md5 hash of file to be patched must be '" + expectedSourceMd5Checksum +
                "', but actual hash is '" + actualSourceMd5Checksum + "'");
          }
          log.b("successfully validated integrity of file to be patched using hash '" +  expectedSourceMd5Checksum + "'");
        }
      } catch (IOException e) {
        cB.a(zipEntryInputStream);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Rebuilds one result entry, choosing among three cases by what the diff holds for the name: a
   * whole copy, nothing (the source entry is unchanged), or a .gdiff delta.
   */
  private static void patchEntry(ZipFile source, ZipFile diff, String name, ZipOutputStream output, File tmpDir, Properties properties)
      throws IOException {
    String sourceEntryFileChecksum = null;
    String resultEntryFileChecksum = null;

    final boolean bUseChecksums = properties != null;
    if (bUseChecksums) {
      // With checksums enabled, a name missing from the properties leaves both expectations null,
      // and each branch below then throws ChecksumException.
      String values  = (String) properties.get(name);
      if (values != null) {
        // E.g. "a1 b2" gives source a1 and result b2; "null b2" marks an entry that is new in the
        // target.
        String[] md5 = values.trim().split(CHECKSUM_VALUE_SEPARATOR);
        sourceEntryFileChecksum =  md5[0].trim();
        resultEntryFileChecksum = md5[1].trim();

        if (CHECKSUM_MISSING.equals(sourceEntryFileChecksum))
          sourceEntryFileChecksum = null;
        if (CHECKSUM_MISSING.equals(resultEntryFileChecksum))
          resultEntryFileChecksum = null;
      }
    }

    ZipEntry regularEntry = diff.getEntry(name);
    // Case one: the target entry was stored whole, so it is copied through to output and its MD5
    // is compared with the recorded result checksum.
    if (regularEntry != null) {
      // regular file in diff archive, just put it to destination
      if (bUseChecksums) {
        if (resultEntryFileChecksum == null) {
          throw new ChecksumException("Based on patch checksum metainfo," +
              " resulting zip after applying patch should contain file '" + name +
              "' with checksum " + resultEntryFileChecksum);
        }
        String actualresultEntryFileChecksum = MD5CheckSum.md5Hex(diff.getInputStream(regularEntry), new MD5CheckSum.InputStreamCallback() {
          @Override
          public void execute(InputStream inputStream) throws IOException {
            handleNonDiffPatchEntry(output, regularEntry, inputStream);
          }
        });
        if (!actualresultEntryFileChecksum.equals(resultEntryFileChecksum)) {
          throw new ChecksumException("Based on patch checksum metainfo zip entry '" + name +
              "' checksum should be in result file '" + resultEntryFileChecksum +
              "', but actual checksum is '" + actualresultEntryFileChecksum + "'");
        }
      } else {
        handleNonDiffPatchEntry(output, regularEntry, diff.getInputStream(regularEntry));
      }
    }
    else {
      // entry does not exist in diff archive
      ZipEntry entryToPatch = source.getEntry(name);
      // An entry with no stored copy must come from the source archive, either unchanged or
      // through a delta.
      if (entryToPatch == null)
        // no entry in original archive
        throw new IllegalArgumentException("Can't patch source: entry " + name + " not found in " + source.getName());
      else {
        ZipEntry gdiffEntry = diff.getEntry(name + GDIFF_SUFFIX);
        // Case two: no delta means the source entry is unchanged. The recorded source and result
        // checksums must both exist and be equal, and the actual source bytes must match them.
        if (gdiffEntry == null) {
          if (bUseChecksums) {
            if (sourceEntryFileChecksum == null)
              throw new ChecksumException("Based on patch zip being patched shoul not contain file '" + name + "'");
            if (resultEntryFileChecksum == null)
              throw new ChecksumException("Based on patch checksum metainfo resulting zip after applying patch shoul not contain file '" +  name + "'");
            if (!sourceEntryFileChecksum.equals(resultEntryFileChecksum))
              throw new ChecksumException("Based on patch checksum metainfo file '" + name +
                  "' should be modified after applying patch. Expected checksum before applying patch: '" + sourceEntryFileChecksum +
                  "', expected checksum after applying patch: '" + resultEntryFileChecksum + "'");
          }
          // no gdiff entry, copy directly
          output.putNextEntry(recreate(entryToPatch));
          if(source.getInputStream(entryToPatch)!=null){
            // The checksum is compared only after the bytes are written, so a mismatch throws with
            // the entry already in output.
            String actualSourceEntryFileChecksum = MD5CheckSum.md5Hex(source.getInputStream(entryToPatch), new MD5CheckSum.InputStreamCallback() {
              @Override
              public void execute(InputStream inputStream) throws IOException {
                cB.a(inputStream, output);
              }
            });
            if (bUseChecksums) {
              if (!actualSourceEntryFileChecksum.equals(sourceEntryFileChecksum))
              throw new ChecksumException("Based on patch checksum metainfo zip entry '" + name +
                  "' checksum should be in both source and result file '" + sourceEntryFileChecksum +
                  "', but actual checksum is '" + actualSourceEntryFileChecksum + "'");
            }
          }
          output.closeEntry();
        }
        // gdiff entry, got something check to patch
        else {
          // Case three: the delta is applied to the source entry.
          SeekableSource seekableSource = null;
          InputStream patchStream = null;
          GDiffPatcher patcher = new GDiffPatcher();
          // The patcher needs random access to the source, which a zip entry stream cannot give,
          // so the entry is staged in a temporary file.
          File sourceEntryContentFile = SpaceUtil.createTempFile(tmpDir, "gdiff.tmp");
          try {
            // The size logged here is the source entry's.
            long gdiffSize = entryToPatch.getSize();
            log.a("Patching entry name = " + name + ", writing to a file: size = " + gdiffSize / 1024 + "kb");
            String actualSourceEntryFileChecksum = MD5CheckSum.md5Hex(source.getInputStream(entryToPatch), new MD5CheckSum.InputStreamCallback() {
              @Override
              public void execute(InputStream inputStream) throws IOException {
                FileOutputStream sourceEntryOutputStream = new FileOutputStream(sourceEntryContentFile);
                try {
                  cB.a(inputStream, sourceEntryOutputStream);
                } finally {
                  sourceEntryOutputStream.close();
                }
              }
            });
            // The source is verified before the delta is applied, and no output entry for this
            // name has been opened yet.
            if (bUseChecksums) {
              if(!actualSourceEntryFileChecksum.equals(sourceEntryFileChecksum)) {
                throw new ChecksumException("Zip entry '" + name + "' checksum in source file should be '" + sourceEntryFileChecksum +
                    "' to be able to apply given patch, but actual checksum is '" + actualSourceEntryFileChecksum + "'");
              }
            }
            seekableSource = new RandomAccessFileSeekableSource(new RandomAccessFile(sourceEntryContentFile, "r"));
            // At diff time the .gdiff entry was recreated from the target entry, so its size,
            // time, comment and extra come back here under the original name.
            ZipEntry outEntry = recreate(gdiffEntry, entryToPatch.getName());
            patchStream = diff.getInputStream(gdiffEntry);
            PatchingVO patchingVO = new PatchingVO(seekableSource, patchStream);
            // The patched bytes go to output and to an MD5 reader at the same time, so the result
            // hash needs no second pass over the data.
            String actualResultEntryFileChecksum =  withChecksumFromOutStream(output, new OutputStreamCallback() {
              public void execute(ZipOutputStream out) throws IOException {
                out.putNextEntry(outEntry);
                patcher.patch(patchingVO.source, patchingVO.patch, out);
                out.closeEntry();
              }
            });

            // Checked only when a result checksum was recorded; a mismatch throws after the entry
            // is already written.
            if (resultEntryFileChecksum != null) {
              if (!resultEntryFileChecksum.equals(actualResultEntryFileChecksum)) {
                throw new ChecksumException("Result checksum '" + actualResultEntryFileChecksum + "' after applying patch " +
                    "to zip entry '" + name + "' doesn't match expected result checksum '"
                    + resultEntryFileChecksum + "'");
              }
            }
          }
          finally {
            cB.a(patchStream);
            if (seekableSource != null)
              seekableSource.close();
            cz.a_7(sourceEntryContentFile);
          }
        }
      }
    }
  }

  /**
   * Writes regularInputStream as a copy of regularEntry and returns true; a null entry writes
   * nothing and returns false.
   */
  static boolean handleNonDiffPatchEntry(ZipOutputStream output, ZipEntry regularEntry, InputStream regularInputStream) throws IOException {
    if (regularEntry != null) {
      output.putNextEntry(recreate(regularEntry));
      if(regularEntry!=null) cB.a(regularInputStream, output);
      output.closeEntry();
      return true;
    }
    return false;
  }


  static ZipEntry recreate(ZipEntry source) {
    return recreate(source, null);
  }

  /**
   * Copies the name (or the given replacement), comment, a clone of extra, size and time.
   * Compressed size and CRC are left unset, so ZipOutputStream computes them as the data is
   * written.
   */
  static ZipEntry recreate(ZipEntry source, String name) {
    ZipEntry entry = null;
    if (name != null) {
      entry = new ZipEntry(name);
    } else {
      entry = new ZipEntry(source.getName());
    }

    entry.setComment(source.getComment());
    if (source.getExtra() != null)
      entry.setExtra((byte[]) source.getExtra().clone());
    entry.setSize(source.getSize());
    entry.setTime(source.getTime());
    return entry;
  }

  /**
   * Writes to output stream and calculate MD5 checksum simultaneously.
   */
  private static String withChecksumFromOutStream(ZipOutputStream output, OutputStreamCallback callback) throws IOException {
    // The pipe connects this thread, which writes, to the reader thread, which consumes. The
    // reader must be running before the callback writes, because a piped writer blocks once the
    // pipe buffer is full.
    PipedInputStream pis = new PipedInputStream();
    OutputStream out = new BufferedOutputStream(new PipedOutputStream(pis));
    TeeZipOutputStream copyOutStream = new TeeZipOutputStream(output, out);
    MD5CheckSum.MD5ReaderThread reader = new MD5CheckSum.MD5ReaderThread(pis, null);
    reader.start();

    callback.execute(copyOutStream);

    // Closing the pipe is what lets the reader see end of stream; joining before this would wait
    // forever.
    out.flush();
    out.close();

    try {
      // Joining makes sure the digest is complete before it is read.
      reader.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return reader.getMd5();
  }

  /**
   * ZipUtil calls process once for each target entry. The callback shares output, the name list
   * and both checksum maps with makeDiff, which reads them after iteration ends.
   */
  static class ZipEntryDiffCallback implements ZipEntryCallback {
    private final ZipFile source;
    private final ZipOutputStream output;
    private final PrintWriter fileList;
    private final File tmpDir;
    /**
     * Both maps are insertion-ordered, keyed by entry name, and hold hex MD5 strings.
     */
    private final Map toCheckSums = new LinkedHashMap();
    private final Map fromCheckSums =  new LinkedHashMap();

    ZipEntryDiffCallback(ZipFile source, ZipOutputStream output, PrintWriter fileList, File tmpDir) {
      this.source = source;
      this.output = output;
      this.fileList = fileList;
      this.tmpDir = tmpDir;
    }

    /**
     * The target entry's MD5 is recorded after makeZipDiff has written the entry, whichever form
     * it took.
     */
    public void process(InputStream in, ZipEntry zipEntry) throws IOException {
      final ZipEntry entry = zipEntry;
      String md5 = MD5CheckSum.md5Hex(in, new MD5CheckSum.InputStreamCallback() {
        public void execute(InputStream inputStream) throws IOException {
          makeZipDiff(inputStream, entry);
        }
      });

      toCheckSums.put(entry.getName(), md5);
    }

    /**
     * Adds every target entry to the list, then stores it whole when handleNonGDiffEntry accepts
     * it, or otherwise writes a .gdiff delta computed against the same-named source entry.
     */
    public void makeZipDiff(InputStream in, ZipEntry entry) throws IOException {
      String name = entry.getName();
      fileList.println(name);
      ZipEntry sourceZipEntry  = source.getEntry(name);

      // The chunk size is computed before the size check because tooShortToDiff compares both
      // entry sizes with it.
      final int gdiffChunkSize = guessBestDeltaChunkSizeFromSourceSize(sourceZipEntry);
      if (handleNonGDiffEntry(sourceZipEntry, entry, in, gdiffChunkSize)) {
        return;
      }
      SeekableSource seekableSource = null;
      // The delta is buffered in memory and the output entry is opened only after compute returns,
      // so a failed computation leaves no half-written .gdiff entry in output.
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      GDiffWriter writer = new GDiffWriter(result);
      Delta delta = new Delta();
      delta.setChunkSize(gdiffChunkSize);
      File entryContentFile = null;
      try {
        entryContentFile = SpaceUtil.createTempFile(tmpDir, "gdiff.tmp");
        log.a("Entry name = " + name + ", writing to a file: size = " + sourceZipEntry.getSize() / 1024 + "kb");
        // Staging also records the source entry's MD5 in fromCheckSums.
        copySourceEntryToTmpFile(sourceZipEntry, entryContentFile);
        seekableSource = new RandomAccessFileSeekableSource(new RandomAccessFile(entryContentFile, "r"));
        try {
          delta.compute(seekableSource, in, writer);
        } finally {
          writer.close();
          cB.a(in);
        }

        // The delta entry carries the target entry's metadata, including its size, which patch
        // restores under the plain name.
        ZipEntry gdiffEntry = recreate(entry, entry.getName() + GDIFF_SUFFIX);
        output.putNextEntry(gdiffEntry);
        try {
          result.writeTo(output);
        } finally {
          output.closeEntry();
        }
      } finally {
        if (seekableSource != null) seekableSource.close();
        cz.a_7(entryContentFile);
      }
    }

    private void copySourceEntryToTmpFile(final ZipEntry entry, final File entryContentFile) throws IOException, FileNotFoundException {
      // The value md5Hex returns is recorded as this source entry's checksum under its name.
      String checkSum = MD5CheckSum.md5Hex(source.getInputStream(entry), new MD5CheckSum.InputStreamCallback() {
        public void execute(InputStream sourceEntryInputStream) throws IOException {
          FileOutputStream sourceEntryOutputStream = new FileOutputStream(entryContentFile);
          try {
            cB.a(sourceEntryInputStream, sourceEntryOutputStream);
          } finally {
            sourceEntryOutputStream.close();
          }
        }
      });
      fromCheckSums.put(entry.getName(), checkSum);
    }

    /**
     * Iterates the whole source archive but hashes only entries not already hashed during staging,
     * and returns the callback's own map.
     */
    public Map calculateAllFromCheckSums(File from) {
      ZipUtil.iterate(from, new ZipEntriesCheckSumCalculator(fromCheckSums) {
         public void process(InputStream in, ZipEntry zipEntry) throws IOException {
           final String name = zipEntry.getName() ;
           if (checksumsByEntryName.get(name) == null)
            super.process(in, zipEntry);
         }

      });
      return fromCheckSums;
    }

    public Map getToChecksums() {
      return toCheckSums;
    }

    /**
     * Returns -1 for a new entry, a value never used because tooShortToDiff then stores the entry
     * whole. An unknown size gives 8192, and sizes under 64 give 64. Otherwise the smallest chunk
     * from 64 to 4096 is chosen whose chunk count keeps 4 MiB divided by that count above 32, i.e.
     * at most 127,100 chunks. E.g. for 10,000,000 bytes, a chunk of 64 gives 156,250 chunks and a
     * quotient of 26, which fails; 128 gives 78,125 chunks and 53, so 128 is chosen.
     */
    private int guessBestDeltaChunkSizeFromSourceSize(ZipEntry source) {
      if (source == null) {
        return -1;
      }
      long size = source.getSize();
      if (size == -1) {
        //If unknown chunk at 8 kilobytes
        return DELTA_CHUNK_SIZE;
      }
      if (size < 64) {
        return 64;
      }
      // smallest power-of-two chunk (64..4096 bytes) that keeps the number of chunks low enough
      for (int i = 6; i < 13; i++) {
        int chunk = 1 << i;
        if ((FOUR_MEGABYTES / (size / chunk)) > 32) {
          return chunk;
        }
      }
      return DELTA_CHUNK_SIZE;
    }

    /**
     * Writes the target entry whole and returns true when it is a directory, new, or small; the
     * entry is closed even if copying fails.
     */
    private boolean handleNonGDiffEntry(ZipEntry source, ZipEntry zipEntry, InputStream in, int chunkSize)
            throws IOException {
      // not exist or easy to copy
      if (tooShortToDiff(source, zipEntry, chunkSize)) {
        ZipEntry outEntry = recreate(zipEntry);
        try {
          output.putNextEntry(outEntry);
          if(in!=null) cB.a(in, output);
          return true;
        } finally {
          output.closeEntry();
        }
      }

      return false; // continue with gdiff
    }

    /**
     * Example: with a chunk size of 64, a 50-byte source or target entry is stored whole. An
     * unknown size (-1) never counts as short.
     */
    private boolean tooShortToDiff(ZipEntry source, ZipEntry zipEntry, int chunkSize) {
      if (zipEntry.isDirectory() || source == null) {
        return true;
      }

      boolean sourceTooShort = (source.getSize() != -1 && source.getSize() <= chunkSize);
      boolean patch = (zipEntry.getSize() != -1 && zipEntry.getSize() <= chunkSize);

      return sourceTooShort || patch;
    }
  }


}
