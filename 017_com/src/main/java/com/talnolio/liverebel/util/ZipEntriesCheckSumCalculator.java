package com.talnolio.liverebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.zeroturnaround.zip.ZipEntryCallback;

/**
 * Calculates the checksums for each entry in a zip-file.
 */
public class ZipEntriesCheckSumCalculator implements ZipEntryCallback {

	protected final Map checksumsByEntryName;

	public ZipEntriesCheckSumCalculator() {
		this(new HashMap());
	}

	/**
	 * The given map is filled in place and is the one getChecksumsByEntryName returns. A repeated
	 * entry name overwrites the earlier checksum.
	 */
	public ZipEntriesCheckSumCalculator(Map m) {
		this.checksumsByEntryName = m;
	}

	/*
	 * @see org.zeroturnaround.zip.ZipEntryCallback#process(java.io.InputStream,
	 * java.util.zip.ZipEntry)
	 */
	public void process(InputStream in, ZipEntry ze) throws IOException {
		String name = ze.getName();
		String newCheckSum = MD5CheckSum.md5Hex(in);
		checksumsByEntryName.put(name, newCheckSum);
	}

	/**
	 * @return the results of this calculator
	 */
	public Map getChecksumsByEntryName() {
		return checksumsByEntryName;
	}
}
