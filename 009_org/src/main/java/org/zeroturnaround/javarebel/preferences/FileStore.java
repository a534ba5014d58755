/*
 * Keeps a string-to-bytes map in one file, caches it in memory, and runs every read or change as a
 * transaction under an OS file lock on a sibling ".lock" file. The private runTransaction takes
 * the lock and calls update, which restores a leftover ".old" backup and reloads the file only
 * when its modification time is newer than the last load. It then runs the callback on the cached
 * map and calls commit if the callback returns true. commit moves the file to the backup, writes
 * the new contents and deletes the backup, so an interrupted write is rolled back by the next
 * update. The file holds length-prefixed records compressed with Deflate, and every file operation
 * goes through RetryFS.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileStore {
	
	/**
	 * When set, any transaction that holds the lock for more than 3 seconds prints a stack trace.
	 */
	private static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));
	
	private final File file;
	private final File lockFile;
	private final File backupFile;
	private final RetryFS withRetry = new RetryFS();
	
	/**
	 * Cached map: update replaces it on reload, and transactions change it in place; only the
	 * synchronized runTransaction touches it.
	 */
	private Map<String, byte[]> data = new HashMap<String, byte[]>();
	/**
	 * Modification time of the file at its last load or commit; 0 forces a reload on the next
	 * update.
	 */
	private long lastRead = 0;
	
	static {
		// load classes used by transactions up front
		ensureClassInitialized();
		Lock.ensureClassInitialized();
		new DeflaterOutputStream(new ByteArrayOutputStream());
	}

	/**
	 * Only computes paths; for /x/jrebel.prefs the lock is /x/jrebel.prefs.lock and the backup is
	 * /x/jrebel.prefs.old.
	 */
	public FileStore(File file) {
		this.file = file.getAbsoluteFile();
		this.lockFile = new File(file.getAbsolutePath() + ".lock");
		this.backupFile = new File(file.getAbsolutePath() + ".old");
	}
	
	/**
	 * The callback copies the cached map and returns false, so nothing is written and callers
	 * cannot change the cache.
	 */
	public Map<String, byte[]> read() throws FileStoreException {
		final Map<String, byte[]> copy = new HashMap<String, byte[]>();
		runTransaction(new FileTransaction() {
			public boolean execute(Map<String, byte[]> data) {
				copy.putAll(data);
				return false;
			}
		});
		return copy;
	}

	/**
	 * Returning true commits the emptied map, and marshal turns it into a zero-length file.
	 */
	public void clear() throws FileStoreException {
		runTransaction(new FileTransaction() {
			public boolean execute(Map<String, byte[]> data) {
				data.clear();
				return true;
			}
		});
	}

	/**
	 * apply works on its own copy, and its result replaces the cache only if keys or bytes differ,
	 * so a no-op transaction skips the disk write. An abort thrown by apply leaves the cache as it
	 * was.
	 */
	public void runTransaction(final PreferencesTransaction transaction) throws FileStoreException, PreferencesTransaction.TransactionAbortedException {
		runTransaction(new FileTransaction() {
			public boolean execute(final Map<String, byte[]> data) {
				Map<String, byte[]> result = transaction.apply(data);
				if (areEqual(result, data))
					return false;
				data.clear();
				data.putAll(result);
				return true;
			}
		});
	}

	/**
	 * byte[] compares by identity, so Map.equals would call {"a":[1]} and another {"a":[1]} with a
	 * fresh array different; Arrays.equals compares contents.
	 */
	private static boolean areEqual(Map<String, byte[]> m1, Map<String, byte[]> m2) {
		if (!m1.keySet().equals(m2.keySet())) {
			return false;
		}
		for (Map.Entry<String, byte[]> e1 : m1.entrySet()) {
			byte[] v1 = e1.getValue();
			byte[] v2 = m2.get(e1.getKey());
			if (!Arrays.equals(v1, v2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * synchronized orders threads in this JVM, and the file lock orders processes. The lock is
	 * released in finally even if execute or commit throws. Other exceptions are wrapped in
	 * FileStoreException, but aborts pass through unchanged.
	 */
	private synchronized void runTransaction(final FileTransaction transaction) {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				try {
					writeTraceInfo();
					final Lock lock = new Lock(lockFile);
					// Timing starts after the lock is acquired, so it measures hold time rather
					// than wait time.
					long lockedStart = System.nanoTime();
					try {
						update();
						boolean shouldCommit = transaction.execute(data);
						if (shouldCommit) {
							try {
								commit();
							} catch (Exception e) {
								// The cached map no longer matches the file, so force a reload.
								lastRead = 0;
								throw e;
							}
						}
					} finally {
						lock.close();
						long lockedDuration = System.nanoTime() - lockedStart;
						if (TEST_MODE && lockedDuration/1000000 > 3000)
							new Throwable("FileStore locked for "+lockedDuration+"ns").printStackTrace();
						lockCount++;
						lockTotalDuration += lockedDuration;
					}
					return null;
				} catch (PreferencesTransaction.TransactionAbortedException e) {
					throw e;
				} catch (Exception e) {
					throw new FileStoreException(e);
				}
			}
		});
	}

	/**
	 * The backup is restored first because its presence means a commit did not finish. The file
	 * may be partial, so it is deleted and the backup renamed back before anything is read.
	 */
	private void update() throws Exception {
		if (backupFile.exists()) {
			if (file.exists() && !withRetry.delete(file))
				throw new IOException("failed to delete stale " + file);
			if (!withRetry.renameTo(backupFile, file)) {
				throw new IOException("failed to restore from " + backupFile);
			}
		}
		if (!file.exists()) {
			data = new HashMap<String, byte[]>();
			lastRead = 0;
			return;
		}
		// An unchanged file keeps the cached map, and the read and inflate are skipped.
		if (file.lastModified() <= lastRead) {
			return;
		}
		byte[] fileContents = withRetry.read(file);
		try {
			data = unmarshal(fileContents);
			lastRead = file.lastModified();
		} catch (Exception e) {
			LoggerFactory.getLogger("Filestore").error("Deleting corrupt file store " + file, e);
			if (file.exists() && !withRetry.delete(file))
				throw new IOException("failed to delete corrupt " + file);
			data = new HashMap<String, byte[]>();
			lastRead = 0;
		}
	}

	/**
	 * Marshalling happens before any file is touched, so an encoding error leaves the file as it
	 * was. update must already have cleared the backup. Renaming the old file aside before writing
	 * means that a crash mid-write leaves a backup for update to restore.
	 */
	private void commit() throws Exception {
		byte[] marshalled = marshal(data);
		if (backupFile.exists()) {
			throw new IllegalStateException(file + " out of sync");
		}
		if (file.exists() && !withRetry.renameTo(file, backupFile)) {
			throw new IOException("failed to create backup at '"+backupFile+"'; make sure the directory is writable");
		}
		withRetry.write(file, marshalled);
		// The new time is always at least a second above both the written time and lastRead. For
		// example, with lastRead 5000 and a write stamped 5000 the time becomes 6000, which passes
		// the newer-than check even at whole-second resolution.
		file.setLastModified(Math.max(file.lastModified(), lastRead) + 1000); // +1 sec
		lastRead = file.lastModified();
		// Deleting the backup last is what marks the commit complete.
		if (backupFile.exists() && !withRetry.delete(backupFile)) {
			throw new IOException("failed to clear backup");
		}
	}

	/**
	 * Each record is a 4-byte big-endian key length, the UTF-8 key, a 4-byte value length and the
	 * value bytes. Entries with null values are skipped, so their keys are gone after the next
	 * load. For example, "ab" mapped to [7] gives 00 00 00 02 61 62 00 00 00 01 07, and an empty
	 * map gives zero bytes instead of a deflate stream.
	 */
	private static byte[] marshal(Map<String, byte[]> data) throws IOException {
		ByteBuffer intBuf = ByteBuffer.allocate(4);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : data.entrySet()) {
			if (e.getValue() == null)
				continue;
			byte[] keyBytes = e.getKey().getBytes("UTF-8");
			// intBuf is reused; clear resets the position so putInt fills all 4 bytes of the
			// backing array again.
			intBuf.clear();
			intBuf.putInt(keyBytes.length);
			bos.write(intBuf.array());
			bos.write(keyBytes);
			byte[] valueBytes = e.getValue();
			intBuf.clear();
			intBuf.putInt(valueBytes.length);
			bos.write(intBuf.array());
			bos.write(valueBytes);
		}
		if (bos.size() == 0) {
			return new byte[0];
		}
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
		deflater.write(bos.toByteArray());
		deflater.close();
		return compressed.toByteArray();
	}

	/**
	 * A zero-length buffer mirrors marshal's empty case. Otherwise the whole stream is inflated
	 * and records are read until no bytes remain, and a short record throws
	 * BufferUnderflowException.
	 */
	private Map<String, byte[]> unmarshal(byte[] buffer) throws IOException {
		if (buffer.length == 0) {
			return new HashMap<String, byte[]>();
		}
		InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));
		ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
		copy(in, decompressed);
		
		ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		while (dbuf.hasRemaining()) {
			byte[] key = new byte[dbuf.getInt()];
			dbuf.get(key);
			byte[] value = new byte[dbuf.getInt()];
			dbuf.get(value);
			
			map.put(new String(key, "UTF-8"), value);
		}
		return map;
	}

	/**
	 * Copies in 4096-byte chunks until end of stream and closes neither stream.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Shared by all instances and updated after each lock is released.
	 */
	private static long lockCount = 0;
	private static long lockTotalDuration = 0;

	/**
	 * Runs only when trace logging is on and logs type, permissions and length for the directory
	 * and all three files.
	 */
	private void writeTraceInfo() {
		Logger log = LoggerFactory.getLogger("Filestore");
		if (!log.isTraceEnabled())
			return;
		StringBuilder sb = new StringBuilder();
		sb.append("FileStore paths: ");
		sb.append(getTraceInfo(file.getParentFile()));
		sb.append(getTraceInfo(file));
		sb.append(getTraceInfo(lockFile));
		sb.append(getTraceInfo(backupFile));
		log.trace(sb.toString());
	}

	private String getTraceInfo(File file) {
		return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;",
				file.getPath(),
				file.isDirectory(),
				file.isFile(),
				file.canRead(),
				file.canWrite(),
				file.length());
	}

	public static void ensureClassInitialized() { }
	
	/**
	 * Unchecked wrapper for any failure other than an abort inside a transaction.
	 */
	public static class FileStoreException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public FileStoreException(Throwable cause) {
			super(cause);
		}
	}
	
	private static class RetryFS {
		/**
		 * The wait between attempts, in milliseconds, defaults to 50, and the attempt count
		 * defaults to 5; both come from system properties.
		 */
		private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));
		private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));
		
		public byte[] read(final File file) throws Exception {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			runWithRetry(new Repeatable() {
				boolean run() throws Exception {
					// Reset on each attempt so bytes from a failed partial read are discarded.
					baos.reset();
					InputStream is = new FileInputStream(file);
					try {
						copy(is, baos);
					} finally {
						is.close();
					}
					return true;
				}
			});
			return baos.toByteArray();
		}
			
		public void write(final File file, final byte[] data) throws Exception {
			runWithRetry(new Repeatable() {
				boolean run() throws Exception {
					OutputStream os = new FileOutputStream(file);
					try {
						os.write(data);
					} finally {
						os.close();
					}
					return true;
				}
			});
		}
	
		/**
		 * A false return from File.delete or renameTo also counts as a failed attempt and is
		 * retried.
		 */
		public boolean delete(final File file) throws Exception {
			return runWithRetry(new Repeatable() {
				boolean run() throws Exception {
					return file.delete();
				}
			});
		}

		public boolean renameTo(final File from, final File to) throws Exception {
			return runWithRetry(new Repeatable() {
				boolean run() throws Exception {
					return from.renameTo(to);
				}
			});
		}
		
		private abstract class Repeatable {
			Exception exception;
			
			abstract boolean run() throws Exception;
		}
		
		/**
		 * Makes up to RETRIES attempts and sleeps WAIT_MS before each one after the first, so the
		 * defaults wait at most 200 ms. It returns true on the first success. After the last
		 * attempt it rethrows that attempt's exception or returns false. With RETRIES at 0 no
		 * attempt runs and false is returned.
		 */
		private boolean runWithRetry(Repeatable repeatable) throws Exception {
			for (int i = 0; i < RETRIES; i++) {
				if (i != 0) {
					LoggerFactory.getLogger("Filestore").info("FileStore retry #" + i, new Throwable("STACKTRACE"));
					Thread.sleep(WAIT_MS);
				}
				try {
					// Cleared so an exception from an earlier attempt is not rethrown when the
					// last attempt merely returns false.
					repeatable.exception = null;
					if (repeatable.run())
						return true;
				} catch (Exception e) {
					repeatable.exception = e;
					continue;
				}
			}
			if (repeatable.exception != null) {
				throw repeatable.exception;
			} else {
				return false;
			}
		}
	}
	/**
	 * execute changes the map in place and returns true if the result must be written.
	 */
	private interface FileTransaction {
		boolean execute(Map<String, byte[]> data);
	}
	
	/**
	 * Holds an exclusive lock on the lock file until close; closing the file releases the lock.
	 */
	private static class Lock implements Closeable {

		private final RandomAccessFile lockFileHandle;

		/**
		 * Creates missing parent directories and the file. If locking fails, the handle is closed
		 * before rethrowing.
		 */
		public Lock(File lockFile) throws IOException {
			if (!lockFile.exists()) {
				lockFile.getParentFile().mkdirs();
				lockFile.createNewFile();
			}
			lockFileHandle = new RandomAccessFile(lockFile, "rw");
			try {
				lockChannel(lockFileHandle);
			} catch (IOException e) {
				lockFileHandle.close();
				throw e;
			}
		}

		/**
		 * FileChannel.lock blocks while another process holds the lock.
		 * OverlappingFileLockException means this JVM already holds it, for example through
		 * another store on the same path, so the thread yields and tries again.
		 */
		private static void lockChannel(RandomAccessFile handle) throws IOException {
			while (true) {
				try {
					handle.getChannel().lock();
					break;
				} catch (OverlappingFileLockException e) {
					Thread.yield();
				}
			}
		}

		public void close() throws IOException {
			lockFileHandle.close();
		}

		public static void ensureClassInitialized() { }
	}
}
