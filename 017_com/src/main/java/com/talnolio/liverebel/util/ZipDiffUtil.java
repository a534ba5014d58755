/*
 * Builds a patch zip that turns one zip into another, and applies such a patch. makeDiff walks
 * every entry of the target zip through ZipEntryDiffCallback. That callback writes each entry into
 * the patch either as a GDiff delta against the same-named source entry, stored under the name
 * plus ".gdiff", or as a full copy, and records the name in a list entry. A properties entry then
 * maps each entry name to its source and target MD5. patch reads the list in order and rebuilds
 * each named entry, checking MD5s whenever the checksum entry is present; a mismatch raises
 * ChecksumException, and I/O failures are rethrown as RuntimeException.
 */
package com.talnolio.liverebel.util;

import com.nothome.delta.Delta;
import com.nothome.delta.GDiffPatcher;
import com.nothome.delta.GDiffWriter;
import com.nothome.delta.RandomAccessFileSeekableSource;
import com.nothome.delta.SeekableSource;
import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.dh;
import com.talnolio.javarebel.dj;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Utility class for creating diff between two zip files and for applying such a diff as a patch.
 */
public class ZipDiffUtil {

    /**
     * Joins the source and target checksum in each property value, and is the split pattern used
     * when the value is read back in patchEntry.
     */
    private static final String CHECKSUM_VALUE_SEPARATOR = " ";
    /**
     * Written for a side that has no checksum; patchEntry turns it back into null.
     */
    private static final String CHECKSUM_MISSING = "null";
    private static final String FROM_MD5 = "fromFileMD5";
    public static final String META_INF_CHECKSUMS = "META-INF/lr-diff-checksums.properties";
    private static final String META_INF_FILE_LIST = "META-INF/lrdiff.list";
    private static final String GDIFF_SUFFIX = ".gdiff";
    /**
     * A source entry of this many bytes (4194304) or more is copied whole instead of diffed.
     */
    private static final long FOUR_MEGABYTES = 4L * 1024L * 1024L;
    /**
     * A source entry of 8192 bytes or fewer is also copied whole, so only sizes strictly between
     * the two limits get a delta.
     */
    private static final int DELTA_CHUNK_SIZE = 8192;

    private static final Logger log = LoggerFactory.getLogger(ZipDiffUtil.class);

    /**
     * Excludes patch metadata, so such entries in a target zip are never carried into a diff. For
     * example "lib/a.jar" is regular but "lib/a.jar.gdiff" is not.
     */
    public static boolean isRegularEntry(String name) {
        return !name.endsWith(GDIFF_SUFFIX) && !name.equals(META_INF_FILE_LIST) && !name.equals(META_INF_CHECKSUMS);
    }

    /**
     * @param from    - zip file to be used as base
     * @param to      - zip file on which diff is measured
     * @param output  - the output stream that the diff is written to, the stream is closed afterwards
     */
    public static void makeDiff(File from, File to, ZipOutputStream output) {
        // Temporary files go to the current working directory.
        makeDiff(from, to, output, new File("."));
    }

    /**
     * @param from    - zip file to be used as base
     * @param to      - zip file on which diff is measured
     * @param outputFile - the file that the diff is written to
     */
    public static void makeDiff(File from, File to, File outputFile, File tmpDir) {
        try {
            // If the file cannot be opened for writing, the FileNotFoundException is rethrown as
            // an unchecked RuntimeException.
            makeDiff(from, to, new ZipOutputStream(new FileOutputStream(outputFile)), tmpDir);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Can't open FileOutputStream to " + outputFile, e);
        }
    }

    /**
     * @param from    - zip file to be used as base
     * @param to      - zip file on which diff is measured
     * @param output  - the output stream that the diff is written to, the stream is closed afterwards
     * @param tempDir - directory to put temporary files
     */
    public static void makeDiff(File from, File to, ZipOutputStream output, File tempDir) {
        log.trace("Making zip diff: " + from + " -> " + to);
        ZipFile fromZip = null;
        // The name list is buffered in memory because a ZipOutputStream writes one entry at a time
        // and output is busy with entry data during the iteration, so the list entry can only be
        // added afterwards.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out));
        try {
            fromZip = new ZipFile(from);
            // The callback writes patch entries straight to output and names into writer, and it
            // keeps the two checksum maps used below.
            ZipEntryDiffCallback callback = new ZipEntryDiffCallback(fromZip, output, writer, tempDir);
            ZipUtil.iterate(to, callback);
            // Flushes so the characters held inside the OutputStreamWriter reach out before its
            // bytes are taken.
            writer.flush();
            dj.a(writer);

            // write list of all files having diff
            output.putNextEntry(new ZipEntry(META_INF_FILE_LIST));
            output.write(out.toByteArray());
            output.closeEntry();

            // Must run after the iteration, because the source map is completed only for names the
            // diff did not already hash, and addCheckSum consumes the target map.
            addCheckSum(callback.calculateAllFromCheckSums(from), callback.getToChecksums(), output);
        } catch (IOException e) {
            log.warn("Unable to create zip diff between " + from.getName() + " and " + to.getName(), e);
            throw new RuntimeException(e);
        } finally {
            dj.a(writer);
            dj.a(output);
            ZipUtil.closeQuietly(fromZip);
        }
    }

    /**
     * Adds checksum file to output
     *
     * @param fromChecksums calculated checksums of all files in from zip
     * @param toChecksums   map containing zip entry name with checksum as value
     *                      This map is used to find entries that were added to patched zip
     * @param output        output stream where checksum properties are added
     * @return fromChecksums; the checksum file is written to the output stream, which is
     *         left open.
     * @throws java.io.IOException when writing to output stream fails
     */
    private static Map addCheckSum(Map fromChecksums, Map toChecksums, ZipOutputStream output)
        throws IOException {

        // Keys are written with Properties.store and read back with Properties.load in patch, so
        // names containing spaces or separators survive the escaping.
        Properties props = new Properties();

        // add checksums of all from entries together with their checksums in toChecksums Map
        Iterator fromCheckSums = fromChecksums.entrySet().iterator();
        while (fromCheckSums.hasNext()) {
            Map.Entry fromCheck = (Map.Entry) fromCheckSums.next();
            Object key = fromCheck.getKey();
            Object fromChecksum = fromCheck.getValue();
            // Uses remove rather than get, so after this loop the map holds only target entries
            // with no source counterpart. A missing target gives null, which string concatenation
            // turns into "null", the same text as CHECKSUM_MISSING. For example, a source-only
            // "a.txt" with checksum X becomes "a.txt=X null".
            String toChecksum = (String) toChecksums.remove(key);
            props.put(key, fromChecksum + CHECKSUM_VALUE_SEPARATOR + toChecksum);
        }

        // add rest of entries - so that we know which files are missing from the source
        Iterator entryToCheckSumIterator = toChecksums.entrySet().iterator();
        while (entryToCheckSumIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryToCheckSumIterator.next();
            Object key = entry.getKey();
            Object toChecksum = entry.getValue();
            // A target-only entry, for example "b.txt" with checksum Z, becomes "b.txt=null Z".
            props.put(key, CHECKSUM_MISSING + CHECKSUM_VALUE_SEPARATOR + toChecksum);
        }

        // The properties are first stored into a buffer and then written to the zip as a single
        // entry.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            ZipEntry entry = new ZipEntry(META_INF_CHECKSUMS);
            props.store(buffer, "This file contains MD5 checksums of patch source and result entries\n"
                + "zipEntryName=sourceEntryCheckSum resultEntryCheckSum");
            output.putNextEntry(entry);
            output.write(buffer.toByteArray());
            output.closeEntry();
        } finally {
            dj.a(buffer);
        }
        return fromChecksums;
    }

    public static void patch(File from, File patch, File output) {
        // The null temp directory is passed on to SpaceUtil.createTempFile.
        patch(from, patch, output, null);
    }

    public static void patch(File from, File patch, File output, File tmpDir) {
        try {
            // If the output file cannot be opened, the FileNotFoundException becomes a
            // RuntimeException.
            patch(from, patch, new ZipOutputStream(new FileOutputStream(output)), tmpDir);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Failed to open FileOutputStream to " + output, e);
        }
    }

    /**
     * @param from  - base zip file
     * @param patch   - diff zip file
     * @param output - output zip stream for writing patch result
     */
    private static void patch(File from, File patch, ZipOutputStream output, File tempDir) {
        log.debug("Patching zip with a diff: " + from + " -> " + patch);
        ZipFile fromZip = null;
        ZipFile patchZip = null;
        try {
            fromZip = new ZipFile(from);
            patchZip = new ZipFile(patch);

            // reading master list
            ZipEntry masterList = patchZip.getEntry(META_INF_FILE_LIST);
            // The list alone decides which entries the result contains. The
            // IllegalArgumentException thrown here is not an IOException, so it reaches the caller
            // unwrapped.
            if (masterList == null) {
                throw new IllegalArgumentException("File " + patch + "is not a patch file, doesn't contain "
                    + META_INF_FILE_LIST + " entry.");
            }

            // Runs before any entry is written to output, so a wrong source zip fails before the
            // result gets content.
            validateSourceIntegrity(from, patchZip);

            // check if patch contains checksums file
            Properties checkSums = null;
            // The checksum entry is optional; when it is absent, checkSums stays null and
            // patchEntry skips every MD5 check.
            byte[] checksumBytes = ZipUtil.unpackEntry(patch, META_INF_CHECKSUMS);
            if (checksumBytes != null) {
                checkSums = new Properties();
                checkSums.load(new ByteArrayInputStream(checksumBytes));
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(patchZip.getInputStream(masterList)));
            // readLine accepts "\n", "\r" or "\r\n" endings, so a list written with any platform
            // line separator parses.
            String line = br.readLine();
            while (line != null) {
                // The metadata names are skipped case-insensitively, and output entries are
                // produced in list order.
                if (!META_INF_FILE_LIST.equalsIgnoreCase(line) && !META_INF_CHECKSUMS.equalsIgnoreCase(line)) {
                    patchEntry(fromZip, patchZip, line, output, tempDir, checkSums);
                }
                line = br.readLine();
            }
            br.close();
        } catch (IOException e) {
            log.warn("Unable to apply patch to a zip: " + from.getName() + ", patch is " + patch.getName(), e);
            throw new RuntimeException(e);
        } finally {
            ZipUtil.closeQuietly(fromZip);
            ZipUtil.closeQuietly(patchZip);
            dj.a(output);
        }
    }

    private static void validateSourceIntegrity(File from, ZipFile patchZip) throws IOException {
        // The whole-file comparison runs only when the checksum entry exists and carries a
        // fromFileMD5 property; otherwise the source is not read here.
        ZipEntry zipEntry = patchZip.getEntry(META_INF_CHECKSUMS);
        if (zipEntry != null) {
            Properties props = new Properties();

            InputStream is = patchZip.getInputStream(zipEntry);

            try {
                props.load(is);
                String expectedMD5 = props.getProperty(FROM_MD5);
                if (expectedMD5 != null) {
                    String emd5 = MD5CheckSum.md5Hex(from);

                    // A mismatch raises a plain RuntimeException, not a ChecksumException.
                    if (!emd5.equals(expectedMD5)) {
                        throw new RuntimeException("Expected md5 hash of file to be patched must be '"
                            + expectedMD5+ "', but actual hash is '" + emd5 + "'");
                    }

                    log.debug("successfully validated integrity of file to be patched using hash '"
                        + expectedMD5 + "'");
                }
            } catch (IOException e) {
                dj.a(is);
                throw new RuntimeException(e);
            }
        }
    }

    private static void patchEntry(ZipFile from, final ZipFile patch, String entry,
                                   final ZipOutputStream output, File tmpDir, Properties checkSums)
        throws IOException {
        // Both hashes stay null when the patch has no checksums or no property for this name.
        String fromEntryHash = null;
        String toEntryHash = null;
        final boolean checksumsExist = checkSums != null;

        if (checksumsExist) {
            String checkSum = (String) checkSums.get(entry);
            if (checkSum != null) {
                checkSum = checkSum.trim();
                // A value such as "X Y" gives from X and to Y. "null Z" gives from null and to Z,
                // which marks an entry that exists only in the target.
                String[] checkSumPair = checkSum.split(CHECKSUM_VALUE_SEPARATOR);
                fromEntryHash = checkSumPair[0].trim();
                toEntryHash = checkSumPair[1].trim();
                if (CHECKSUM_MISSING.equals(fromEntryHash)) {
                    fromEntryHash = null;
                }
                if (CHECKSUM_MISSING.equals(toEntryHash)) {
                    toEntryHash = null;
                }
            }
        }

        // First case: the patch carries the entry in full, either as a new entry or as one
        // makeDiff copied whole, so it is copied as is.
        final ZipEntry resultEntry = patch.getEntry(entry);
        if (resultEntry != null) {

            // if checksums exist, then validate result entry checksum
            if (checksumsExist) {
                // A full copy checked against checksums must have a recorded target checksum.
                if (toEntryHash == null) {
                    throw new ChecksumException("Based on patch checksum metainfo, resulting"
                        + " zip after applying patch should contain file '" + entry + "' with checksum "
                        + toEntryHash);
                }

                // The entry is written to output inside the callback while it is hashed, so a
                // mismatch is detected only after the entry is already in output.
                String resultEntryHash = MD5CheckSum.md5Hex(patch.getInputStream(resultEntry),
                    new MD5CheckSum.InputStreamCallback() {
                        public void execute(InputStream stream) throws IOException {
                            handleNonDiffPatchEntry(output, resultEntry, stream);
                        }
                    });

                if (!resultEntryHash.equals(toEntryHash)) {
                    throw new ChecksumException("Based on patch checksum metainfo zip entry '" + entry
                        + "' checksum should be in result file '" + toEntryHash
                        + "', but actual checksum is '" + resultEntryHash + "'");
                }
            } else {
                handleNonDiffPatchEntry(output, resultEntry, patch.getInputStream(resultEntry));
            }
            return;
        }

        // The second and third cases both need the same-named source entry.
        ZipEntry baseEntry = from.getEntry(entry);
        if (baseEntry == null) {
            throw new IllegalArgumentException("Can't patch source: entry "
                + entry + " not found in " + from.getName());
        }

        final ZipEntry baseEntry2 = baseEntry;

        // Second case: there is neither a full copy nor a delta, so the source entry is carried
        // over unchanged.
        ZipEntry diffEntry = patch.getEntry(entry + GDIFF_SUFFIX);
        if (diffEntry == null) { // see if patch doesn't contain gdiff for the given entry
            // With checksums, an unchanged entry must exist on both sides with equal MD5s.
            if (checksumsExist) {
                if (fromEntryHash == null) {
                    throw new ChecksumException("Based on patch zip being patched shoul not contain file '"
                        + entry + "'");
                }

                // source contains it, so must the result
                if (toEntryHash == null) {
                    throw new ChecksumException("Based on patch checksum metainfo resulting"
                        + " zip after applying patch shoul not contain file '" + entry + "'");
                }

                if (!fromEntryHash.equals(toEntryHash)) {
                    throw new ChecksumException("Based on patch checksum metainfo file '" + entry
                        + "' should be modified after applying patch. Expected checksum before applying patch: '"
                        + fromEntryHash + "', expected checksum after applying patch: '"
                        + toEntryHash + "'");
                }
            }

            output.putNextEntry(recreate(baseEntry));

            if (from.getInputStream(baseEntry) != null) {
                // The source bytes go to output inside the callback, and their hash must then
                // equal the recorded source checksum.
                String resultEntryChecksum = MD5CheckSum.md5Hex(from.getInputStream(baseEntry),
                    new MD5CheckSum.InputStreamCallback() {
                        public void execute(InputStream stream) throws IOException {
                            dj.a(stream, output);
                        }
                    });

                if (checksumsExist && !resultEntryChecksum.equals(fromEntryHash)) {
                    throw new ChecksumException("Based on patch checksum metainfo zip entry '" + entry
                        + "' checksum should be in both source and result file '" + fromEntryHash
                        + "', but actual checksum is '" + resultEntryChecksum + "'");
                }
            }

            // copying non-diff elements
            output.closeEntry();
            return;
        }

        // patching when there is diff
        SeekableSource src = null;
        // Third case: rebuilds the entry from the source entry and its GDiff delta.
        GDiffPatcher patcher = new GDiffPatcher();

        File tempFile = SpaceUtil.createTempFile(tmpDir, "gdiff.tmp");
        InputStream gdiffInputStream = null;

        try {
            // Used only for the log line. An unknown size of -1 prints as 0kb, because integer
            // division truncates -1/1024 to 0.
            long bytes = baseEntry.getSize();
            log.trace("Patching entry name = " + entry + ", writing to a file: size = " + (bytes / 1024) + "kb");

            // GDiff needs random access to the source, so the entry is written into tempFile while
            // its MD5 is taken, and that hash must match before the delta is applied.
            String checkSum = MD5CheckSum.md5Hex(from.getInputStream(baseEntry2), new MD5CheckSum.InputStreamCallback() {

                public void execute(InputStream is) throws IOException {
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    try {
                        dj.a(is, fos);
                    } finally {
                        fos.close();
                    }
                }
            });

            if (checksumsExist && !checkSum.equals(fromEntryHash)) {
                throw new ChecksumException("Zip entry '" + entry + "' checksum in source file should be '"
                    + fromEntryHash + "' to be able to apply given patch, but actual checksum is '"
                    + checkSum + "'");
            }

            src = new RandomAccessFileSeekableSource(new RandomAccessFile(tempFile, "r"));

            // The output entry takes the source name, without .gdiff, and the diff entry's
            // metadata.
            final ZipEntry outEntry = recreate(diffEntry, baseEntry2.getName());

            gdiffInputStream = patch.getInputStream(diffEntry);
            // src and gdiffInputStream are reassigned locals and so not effectively final; the
            // anonymous callback reads them through this holder instead.
            final PatchingVO vo = new PatchingVO(src, gdiffInputStream);

            // The patched bytes go to output and, through the tee, to an MD5 reader, so the result
            // is hashed without being buffered.
            String resultEntryHash = withChecksumFromOutStream(output, new OutputStreamCallback() {
                public void execute(ZipOutputStream out) throws IOException {
                    out.putNextEntry(outEntry);
                    patcher.patch(vo.source, vo.patchStream, out);
                    out.closeEntry();
                }
            });

            // The result check is skipped when no target checksum is recorded.
            if (checksumsExist && toEntryHash != null && !toEntryHash.equals(resultEntryHash)) {
                throw new ChecksumException("Result checksum '" + resultEntryHash + "' after applying patch "
                    + "to zip entry '" + entry + "' doesn't match expected result checksum '"
                    + toEntryHash + "'");
            }
        } finally {
            dj.a(gdiffInputStream);
            if (src != null) {
                src.close();
            }
            dh.a_7(tempFile);
        }
    }

    /**
     * Copy entry as is.
     *
     * @return true when entry was copied
     * @throws java.io.IOException when writing to output stream failed
     */
    private static boolean handleNonDiffPatchEntry(ZipOutputStream output, ZipEntry resultEntry, InputStream stream) throws IOException {
        // A null entry writes nothing and yields false.
        if (resultEntry != null) {
            ZipEntry entry2 = recreate(resultEntry);
            output.putNextEntry(entry2);
            if (resultEntry != null) {
                dj.a(stream, output);
            }
            output.closeEntry();
            return true;
        }
        return false;
    }

    // Recreate ZipEntry by copying metainfo like comment, extra field, size and time
    // without adding the data
    private static ZipEntry recreate(ZipEntry source) {
        return recreate(source, null);
    }

    /**
     * A non-null entryName replaces the copied name. The extra bytes are cloned so the new entry
     * does not share the source's array. Method, CRC and compressed size are not copied, so
     * ZipOutputStream applies its default method and computes them.
     */
    private static ZipEntry recreate(ZipEntry source, String entryName) {
        ZipEntry other = null;
        if (entryName != null) {
            other = new ZipEntry(entryName);
        } else {
            other = new ZipEntry(source.getName());
        }

        other.setComment(source.getComment());
        if (source.getExtra() != null) {
            other.setExtra((byte[])source.getExtra().clone());
        }
        other.setSize(source.getSize());
        other.setTime(source.getTime());
        return other;
    }

    /**
     * Returns the MD5 of every byte the callback writes through the tee.
     */
    private static String withChecksumFromOutStream(ZipOutputStream source, OutputStreamCallback oc) throws IOException {
        PipedInputStream pis = new PipedInputStream();
        OutputStream pos = new BufferedOutputStream(new PipedOutputStream(pis));
        TeeZipOutputStream teeOut = new TeeZipOutputStream(source, pos);

        // A PipedInputStream has a small fixed buffer, so it must be read on another thread;
        // reading and writing on this one thread would block once the buffer fills.
        MD5CheckSum.MD5ReaderThread rt = new MD5CheckSum.MD5ReaderThread(pis);
        rt.start();
        oc.execute(teeOut);
        pos.flush();
        // Closing gives the reader end-of-stream; without it, join would wait forever.
        pos.close(); // close pipe so that reader thread will stop

        try {
            // Waits for the reader so that getMd5 covers the complete data.
            rt.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return rt.getMd5();
    }

    /**
     * Callback that writes to a zip output stream given as a parameter
     */
    interface OutputStreamCallback {
        public void execute(ZipOutputStream out) throws IOException;
    }

    static class PatchingVO {
        public PatchingVO(SeekableSource source, InputStream patchStream) {
            this.source = source;
            this.patchStream = patchStream;
        }

        SeekableSource source;
        InputStream patchStream;
    }

    /**
     * When patching zip with checksum metainfo an exception is thrown whether
     * checksum comparison fails
     */
    public static class ChecksumException extends RuntimeException {

        /**
         * ChecksumException is unchecked, and patch catches only IOException, so it reaches the
         * caller unwrapped.
         */
        public ChecksumException(String s) {
            super(s);
        }
    }

    /**
     * Worker for ZipUtil.iterate in makeDiff. For each regular target entry it writes one patch
     * entry and one list line, and it fills two name-to-MD5 maps that are read after the
     * iteration.
     */
    static class ZipEntryDiffCallback implements ZipEntryCallback {
        final ZipFile from;
        final ZipOutputStream out;
        final PrintWriter lst;
        final File tmpDir;
        /**
         * Holds source checksums only for entries diffed against a same-named source entry;
         * calculateAllFromCheckSums adds the rest.
         */
        private final Map fromMD5CkecksumMap = new HashMap();
        /**
         * Holds the checksum of every regular target entry; addCheckSum removes entries from it.
         */
        private final Map toMD5CheckSumMap = new HashMap();

        private ZipEntryDiffCallback(ZipFile from, ZipOutputStream out, PrintWriter lst, File tempDir) {
            this.from = from;
            this.out = out;
            this.lst = lst;
            this.tmpDir = tempDir;
        }

        public void process(final InputStream in, final ZipEntry toEntry) throws IOException {
            String name = toEntry.getName();
            // A skipped entry gets no data, list line or checksum.
            if (!isRegularEntry(name)) {
                return;
            }

            // the checksum of the entry is calculated while its diff is written
            String toChecksum = MD5CheckSum.md5Hex(in, new ZipEntryDiffStreamCallback(this, toEntry));
            toMD5CheckSumMap.put(name, toChecksum);
        }

        /**
         * Invoked from ZipEntryDiffStreamCallback.execute with the target entry's stream.
         */
        void makeZipDiff(InputStream in, ZipEntry toEntry) throws IOException {
            String name = toEntry.getName();
            ZipEntry fromEntry = from.getEntry(name);

            // An entry that exists only in the target is copied whole and gets no source checksum,
            // so it later appears as "null Z".
            if (fromEntry == null) {
                if (log.isDebugEnabled()) {
                    log.debug("New entry: " + name);
                }
                copyFullEntry(in, toEntry);
                return;
            }

            // The source entry is written into a temp file so GDiff can read it at random, and its
            // MD5 is taken on the way.
            final File file = SpaceUtil.createTempFile(tmpDir, "gdiff.tmp");
            try {
                String fromChecksum = MD5CheckSum.md5Hex(from.getInputStream(fromEntry), new ZipEntryTempFileCallback(file));
                fromMD5CkecksumMap.put(name, fromChecksum);
                // write directly from temp file
                SeekableSource src = new RandomAccessFileSeekableSource(new RandomAccessFile(file, "r"));
                try {
                    makeZipDiff(src, in, toEntry);
                } finally {
                    src.close();
                }
            } finally {
                dh.a_7(file);
            }
        }

        /**
         * The size limits apply to the source entry, not the target. A source of 8192 bytes is
         * copied, one of 8193 bytes is diffed, and one of 4194304 bytes is copied.
         */
        private void makeZipDiff(final SeekableSource src, InputStream in, ZipEntry toEntry) throws IOException {
            // will do not gdiffs for entries beyond 4M
            if (src.length() <= DELTA_CHUNK_SIZE || src.length() >= FOUR_MEGABYTES) {
                if (log.isDebugEnabled()) {
                    log.debug("Copy entry to diff zip " + toEntry.getName());
                }
                copyFullEntry(in, toEntry);
                return;
            }

            String name = toEntry.getName();
            ByteArrayOutputStream diff = new ByteArrayOutputStream();
            GDiffWriter writer = new GDiffWriter(diff);
            long t1 = System.currentTimeMillis();
            Delta delta = new Delta();
            // Reads the target stream to its end and writes the delta into the in-memory buffer,
            // which then goes out as one entry.
            delta.compute(src, in, writer);

            t1 = System.currentTimeMillis() - t1;

            if (log.isDebugEnabled()) {
                log.debug("diff.length " + diff.size() + ", " + name + ".gdiff (diff time " + t1 + " ms)");
            }

            ZipEntry diffEntry = new ZipEntry(name + GDIFF_SUFFIX);
            out.putNextEntry(diffEntry);

            out.write(diff.toByteArray());
            out.closeEntry();

            // The list line is the plain name; patch finds the delta by adding .gdiff to it.
            lst.println(name);
        }

        private void copyFullEntry(InputStream in, ZipEntry toEntry) throws IOException {
            // worst case:  write new file (instead creating real delta file)
            ZipEntry copyFullEntry = ZipDiffUtil.recreate(toEntry);
            out.putNextEntry(copyFullEntry);
            dj.a(in, out);
            out.closeEntry();
            lst.println(toEntry.getName());
        }

        public Map getToChecksums() {
            return toMD5CheckSumMap;
        }

        /**
         * Makes a second pass over the source zip. Because the existing map is passed in, the
         * calculator forwards only names that are not already hashed.
         */
        public Map calculateAllFromCheckSums(File fromFile) throws IOException {
            // entries already checked while making the diff are skipped
            ZipUtil.iterate(fromFile, new UnlistedEntriesChecksumCalculator(fromMD5CkecksumMap));
            return fromMD5CkecksumMap;
        }
    }


}
