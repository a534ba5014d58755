/*
 * Implements CacheStore as an append-only pair of files in the cache directory. One file holds raw
 * bytes back to back, the other a UTF-8 text index with one key;offset;length line per entry. open
 * takes an exclusive lock on the bytes file and returns null if another holder has it or setup
 * fails. The constructor reloads the index into memory, write appends bytes plus an index line,
 * and read fetches bytes by offset. A short read or an I/O error disables the cache and deletes
 * both files, while a closed channel only disables it.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Map;

class ClassCache implements CacheStore {
	private static final String BYTES_FILE = "classcache.b";
	private static final String INDEX_FILE = "classcache.i";
	private static File openFile(String file) throws IOException {
		File f = new File(ClassCache2.cacheDirectory, file);
		if (!f.exists()) {
			f.createNewFile();			
		}
		
		return f;
	}

	private final FileChannel bytesChannel;
	/**
	 * Next append offset; it starts at the bytes file's size, so new entries follow the old ones.
	 */
	private long bytesLength = 0;

	private final FileChannel indexChannel;
	private final Map<String, CacheEntry2> index;
	private volatile boolean disabled;

	private ClassCache(FileChannel bytesChannel) throws Exception {
		this.bytesChannel = bytesChannel;
		this.bytesLength = bytesChannel.size();
		// An empty bytes file means any old index points nowhere, so the index is discarded before
		// loading.
		if (bytesLength == 0)
			new File(ClassCache2.cacheDirectory, INDEX_FILE).delete();

		File indexFile = openFile(INDEX_FILE);
		this.index = loadIndex(indexFile);
		this.indexChannel = new RandomAccessFile(indexFile, "rw").getChannel();
		// Index lines are appended, so the channel starts at the end of the existing index file.
		indexChannel.position(indexChannel.size());
	}

	private void disable() {
		disabled = true;
		deleteFiles();
	}
	
	private static void deleteFiles() {
		new File(ClassCache2.cacheDirectory, BYTES_FILE).delete();
		new File(ClassCache2.cacheDirectory, INDEX_FILE).delete();
	}
	
	static ClassCache open() {
		try {
			File f = openFile(BYTES_FILE);
			FileChannel channel = new RandomAccessFile(f, "rw").getChannel();
			// tryLock gives null when another program holds the lock; the channel is then closed
			// and no cache is used.
			if (channel.tryLock() != null) {
				try {
					return new ClassCache(channel);
				} catch (Exception e) {
					channel.close();
					throw e;
				}
			}
			
			channel.close();
			return null;
		} catch (Exception e) {
			ClassCache2.log.error("Failed to initialize class cache", e);
			// Any setup failure, including a malformed index line, removes both files.
			deleteFiles();
		}
		return null;
	}

	private Map<String, CacheEntry2> loadIndex(File file) throws IOException {
		Map<String, CacheEntry2> index = new DefaultHashMap<String, CacheEntry2>();
		FileInputStream fis = new FileInputStream(file);
		BufferedReader r = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
		try {
			// Each line must split into three parts on ';', or loading throws; a later line for
			// the same key replaces an earlier one.
			for (String line = null ; (line = r.readLine()) != null; ) {
				String[] data = line.split(";");
				String key = data[0];
				long offest = Long.valueOf(data[1]);
				int len = Integer.valueOf(data[2]);
				index.put(key, new CacheEntry2(offest, len));
			}
		} finally {
			StreamUtil.close(r);
		}
		return index;
	}
	
	@Override
	public byte[] read(String key) throws IOException {
		if (disabled)
			return null;
		
		CacheEntry2 entry;
		// Only the index lookup is synchronized; the positional read below leaves the channel
		// position untouched, so it can run beside a write.
		synchronized (this) {
			entry = index.get(key);
		}
		if (entry == null)
			return null;
		
		byte[] bytes = new byte[entry.length];
		try {
			int read = bytesChannel.read(ByteBuffer.wrap(bytes), entry.offset);
			if (read == entry.length)
				return bytes;
			
			disable();
		} catch (ClosedByInterruptException e) {
			disabled = true;
		} catch (ClosedChannelException e) {
			disabled = true;
		} catch (IOException e) {
			ClassCache2.log.error(null, e);
			disable();
		}
		return null;
	}

	@Override
	public synchronized void write(String key, byte[] bytes) throws IOException {
		if (disabled)
			return;
		
		// Space is reserved before writing: with bytesLength 100 and 40 new bytes, the entry gets
		// offset 100 and the next write starts at 140.
		int length = bytes.length;
		long offset = bytesLength;
		bytesLength += length;		
		CacheEntry2 entry = new CacheEntry2(offset, length);
		index.put(key, entry);
		
		try {
			bytesChannel.write(ByteBuffer.wrap(bytes), entry.offset);
			indexChannel.write(ByteBuffer.wrap((key + ";" + offset + ";" + length + "\n").getBytes(Charset.forName("UTF-8"))));
		} catch (ClosedByInterruptException e) {
			disabled = true;
		} catch (ClosedChannelException e) {
			disabled = true;
		} catch (IOException e) {
			ClassCache2.log.error(null, e);
			disable();
		}
	}
}
