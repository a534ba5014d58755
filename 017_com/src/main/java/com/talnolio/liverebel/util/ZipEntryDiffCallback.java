/*
 * Builds a binary diff between two zip archives, entry by entry. For each entry of the new
 * archive, process records an MD5 checksum in toCheckSums. makeZipDiff prints the entry name to
 * fileList and looks up the same name in source. It then either copies the new entry unchanged or
 * writes a GDiff delta as a separate output entry. Source checksums gather in fromCheckSums.
 */
package com.talnolio.liverebel.util;

import com.nothome.delta.Delta;
import com.nothome.delta.GDiffWriter;
import com.nothome.delta.RandomAccessFileSeekableSource;
import com.nothome.delta.SeekableSource;
import com.talnolio.javarebel.dh;
import com.talnolio.javarebel.dj;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

class ZipDiffUtil$ZipEntryDiffCallback implements ZipEntryCallback {
	private final ZipFile source;
	private final ZipOutputStream output;
	private final PrintWriter fileList;
	private final File tmpDir;

	/**
	 * Both maps are LinkedHashMaps, so iteration follows recording order; the getters hand out
	 * these live maps.
	 */
	private final Map toCheckSums = new LinkedHashMap();
	private final Map fromCheckSums = new LinkedHashMap();
	
	private ZipDiffUtil$ZipEntryDiffCallback(ZipFile source, ZipOutputStream output, PrintWriter fileList, File tmpDir) {
		this.source = source;
		this.output = output;
		this.fileList = fileList;
		this.tmpDir = tmpDir;
	}
	
	/**
	 * Hashes the new entry's stream with a callback built from this object and the entry, then
	 * stores the hex digest under the entry name; a repeated name overwrites the earlier digest.
	 */
	public void process(InputStream in, ZipEntry entry) throws IOException {
		String newCheckSum = MD5CheckSum.md5Hex(in, new ZipDiffUtil$ZipEntryDiffCallback$1(
				this, entry));
		toCheckSums.put(entry.getName(), newCheckSum);
	}
	
	public void makeZipDiff(InputStream in, ZipEntry ze) throws IOException {
		String name = ze.getName();
		fileList.println(name);
		
		ZipEntry sourceEntry = source.getEntry(name);
		
		// Is -1 when source has no entry of this name, but handleNonGDiffEntry then copies the
		// entry, so -1 never reaches Delta.
		int avgChunkSize = guessBestDeltaChunkSizeFromSourceSize(sourceEntry);
		
		if (handleNonGDiffEntry(sourceEntry, ze, in, avgChunkSize)) {
			return;
		}

		SeekableSource sourceSeekable = null;
		// The delta is buffered in memory so the .gdiff entry is opened only after computation
		// succeeds.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GDiffWriter output2 = new GDiffWriter(baos);
		Delta delta = new Delta();
		delta.setChunkSize(avgChunkSize);
		
		File extractedSourceZipEntry = null;
		try {
			extractedSourceZipEntry = SpaceUtil.createTempFile(tmpDir, "gdiff.tmp");
			ZipDiffUtil._access$100().trace("Entry name = " + name + ", writing to a file: size = " + sourceEntry.getSize() / 1024 + "kb");

			// Delta needs random access to the old bytes, so the source entry is extracted to a
			// temp file, also recording its checksum in fromCheckSums.
			copySourceEntryToTmpFile(sourceEntry, extractedSourceZipEntry);

			sourceSeekable = new RandomAccessFileSeekableSource(
					new RandomAccessFile(extractedSourceZipEntry, "r")); 
			try {
				delta.compute(sourceSeekable, in, output2);
			} finally {
				// Closing the writer before baos.writeTo flushes all delta bytes into the buffer.
				output2.close();
				dj.a(in);
			}

			// The delta entry keeps the original name plus .gdiff, e.g. a/B.class becomes
			// a/B.class.gdiff.
			ZipEntry dze = ZipDiffUtil._access$200(ze, ze.getName() + ".gdiff");
			output.putNextEntry(dze);
			try {
				baos.writeTo(output);
			} finally {
				output.closeEntry();
			}
		} finally {
			if (sourceSeekable != null) {
				sourceSeekable.close();
			}
			dh.a_7(extractedSourceZipEntry);
		}
	}

	/**
	 * Writes jar entry inputstream to a tmpFile and calculates its checksum
	 */
	private void copySourceEntryToTmpFile(ZipEntry sourceEntry, File tmpFile) throws IOException, FileNotFoundException {
		String sourceCheckSum = MD5CheckSum.md5Hex(source.getInputStream(sourceEntry), 
				new ZipDiffUtil$ZipEntryDiffCallback$2(this, tmpFile));
		fromCheckSums.put(sourceEntry.getName(), sourceCheckSum);
	}
	
	/**
	 * @return checksums for all entries in fromJar
	 */
	public Map calculateAllFromCheckSums(File fromJar) {
		// Fills the same fromCheckSums map that copySourceEntryToTmpFile writes to and returns it
		// live.
		ZipUtil.iterate(fromJar, new ZipDiffUtil$ZipEntryDiffCallback$3(
				this, fromCheckSums));
		return fromCheckSums;
	}
	
	public Map getToChecksums() {
		return toCheckSums;
	}
	
	/**
	 * @return bestGDiffChunkSize, or -1 if there is no source entry
	 */
	private int guessBestDeltaChunkSizeFromSourceSize(ZipEntry zipEntry) {
		if (zipEntry == null) {
			return -1;
		}
		// ZipEntry reports -1 for an unknown size, so a fixed 8192 is used.
		long size = zipEntry.getSize();
		if (size == -1) {
			return 8192;
		}
		if (size < 64) {
			return 64;
		}
		int power = 6;
		// try power-of-two chunk sizes from 64 up to 4096
		while (power < 13) {
			// Picks the first block from 64 to 4096 where 4194304 divided by the chunk count
			// exceeds 32. For size 16777216: block 64 gives 262144 chunks and 16; block 128 gives
			// 32, not above 32; block 256 gives 64, so 256.
			int block = 1 << power;
			if (4194304 / (size / block) > 32) {
				return block;
			}
			power++;
		}

		return 8192;
	}

	/**
	 * Writes the new zipEntry as is in case the source entry doesn't exist,
	 * the new entry is a directory, or either entry is not bigger than the
	 * chunk size.
	 *
	 * @return true if the entry was written as is and no diff is needed
	 */
	private boolean handleNonGDiffEntry(ZipEntry sourceEntry, ZipEntry newEntry, InputStream newEntryData, int avgChunkSize) throws IOException {
		// The entry is copied unchanged, and closeEntry runs even if the copy throws.
		if (tooShortToDiff(sourceEntry, newEntry, avgChunkSize)) {
			ZipEntry dze = ZipDiffUtil._access$300(newEntry);
			try {
				output.putNextEntry(dze);
				if (newEntryData != null) {
					dj.a(newEntryData, output);
				}
				return true;
			} finally {
				output.closeEntry();
			}
		}
		return false;
	}

	private boolean tooShortToDiff(ZipEntry sourceEntry, ZipEntry newEntry, int avgChunkSize) {
		boolean isDirectory = newEntry.isDirectory();
		if (isDirectory) {
			return true;
		}
		if (sourceEntry == null) {
			return true;
		}
		// An unknown size (-1) never counts as small; with chunk size 64, a 50-byte source entry
		// forces a plain copy even when the new entry is large.
		boolean sourceEntrySmallerThanAvgChunkSize = sourceEntry.getSize() != -1 && sourceEntry.getSize() <= avgChunkSize;
		boolean newEntrySmallerThanAvgChunkSize = newEntry.getSize() != -1 && newEntry.getSize() <= avgChunkSize;
		return sourceEntrySmallerThanAvgChunkSize || newEntrySmallerThanAvgChunkSize;
	}
	
	// Synthetic constructor
	ZipDiffUtil$ZipEntryDiffCallback(ZipFile from, ZipOutputStream zos, PrintWriter printWriter, File tmpDir, ZipDiffUtil$1 x1) {
		this(from, zos, printWriter, tmpDir);
	}
}
