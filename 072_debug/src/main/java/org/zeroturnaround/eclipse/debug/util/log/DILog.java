/*
 * Records the raw JDWP packets of each wrapped debugger connection into its own binary file. As a
 * VMConnectionController it receives callbacks: onConnectionWrapped picks an unused numbered file
 * name and starts a SessionLogger with a background thread, the read and write callbacks timestamp
 * each packet and queue a copy while returning the data unchanged, and connectionClosing or
 * finalize ends the session. Each logger thread drains its queues every 300 ms, sorts the batch by
 * time and writes a header once, then compact records, and can zip the file when it stops.
 * Sessions are looked up by connection identity in a shared synchronized map.
 */
package org.zeroturnaround.eclipse.debug.util.log;

import com.talnolio.jdi.util.VMConnectionController;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Class is used to build a file with JDWP dump.
 */
public final class DILog implements VMConnectionController {

	/**
	 * Receives this class's status and error messages; every call site checks for null first, so a
	 * null Logger is allowed and silences them.
	 */
	public static interface Logger {

		void dilogInfo(String message);

		void dilogError(String message, Throwable e);

	}

	/**
	 * Instance of packet data to log
	 */
	private static final class Packet implements Comparable<Packet> {

		private final long timeStamp;
		private final byte[] packet;
		private final boolean writeOperation;
		private final long nanoTime;

		public Packet(long timeStamp, byte[] packet, boolean writeOperation) {
			super();
			// nanoTime breaks ties between packets stamped in the same millisecond, and masking
			// with Long.MAX_VALUE clears the sign bit so the value is never negative.
			this.nanoTime = System.nanoTime() & Long.MAX_VALUE;
			this.timeStamp = timeStamp;
			// The array is cloned, so a caller that later reuses its buffer cannot change what
			// gets logged.
			this.packet = packet.clone();
			this.writeOperation = writeOperation;
		}

		public boolean isWriteOperation() {
			return writeOperation;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public byte[] getPacket() {
			return packet;
		}

		private static int compareLong(long l1, long l2) {
			if (l1 == l2) {
				return 0;
			}
			return l1 < l2 ? (-1) : 1;
		}

		/**
		 * Orders by the millisecond stamp first, then by nanoTime; for example two packets both
		 * stamped 1000 ms are ordered by which Packet was created first.
		 */
		public int compareTo(Packet o) {
			final int timeResult = compareLong(this.timeStamp, o.timeStamp);
			if (timeResult == 0) {
				return compareLong(this.nanoTime, o.nanoTime);
			} else {
				return timeResult;
			}
		}

	}

	/**
	 * One per connection: callers enqueue packets into two lock-free queues, and a single
	 * background thread owns the output stream and writes them; the active flag lets end() and
	 * that thread agree on when to stop.
	 */
	private static final class SessionLogger implements Runnable {

		/**
		 * Stream to write log into the file.
		 */
		private final DataOutputStream fileLogStream;
		/**
		 * Log file
		 */
		private final File sessionLogFile;
		/**
		 * Wrapped session connection object
		 */
		private final Object connection;
		/**
		 * Atomic to track activity
		 */
		private final AtomicBoolean active = new AtomicBoolean(true);
		/**
		 * This is creation time for current session. All packet times will be
		 * measured according to this creation time. This takes necessary for
		 * better compacting the result file.
		 */
		private final long baseTime;
		/**
		 * Packet queue
		 */
		private final Queue<Packet> writePacketQueue = new ConcurrentLinkedQueue<Packet>();
		/**
		 * Packet queue
		 */
		private final Queue<Packet> readPacketQueue = new ConcurrentLinkedQueue<Packet>();
		/**
		 * Thread which is responsible for pooling queues and save data in file
		 */
		private final Thread theThread;
		/**
		 * Instance of logger
		 */
		private final Logger logger;
		/**
		 * Whether to zip the log file when the session ends
		 */
		private final boolean zipResult;

		/**
		 * Creates instance of session logger
		 * 
		 * @param connection wrapped session connection object
		 * @param sessionLogFile real log file
		 */
		public SessionLogger(Logger logger, Object connection, File sessionLogFile,
				boolean zipResult) throws IOException {
			super();
			this.logger = logger;
			this.zipResult = zipResult;
			this.connection = connection;
			this.sessionLogFile = sessionLogFile;
			// The file is opened in truncate mode behind a 16 KB buffer; only the logger thread
			// writes to this stream.
			fileLogStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					this.sessionLogFile, false), 1024 * 16));
			// The thread is created here but runs only after start(); as a daemon it does not keep
			// the JVM alive if a session is never ended.
			theThread = new Thread(this, "JDWPSessionLogger_"
					+ sessionLogFile.getName());
			theThread.setDaemon(true);
			baseTime = System.currentTimeMillis();
		}

		/**
		 * Method is used to start logger thread.
		 */
		public void start() {
			if (logger != null) {
				logger.dilogInfo("Called start for JDWP log session stream [" + sessionLogFile
						+ ']');
			}
			theThread.start();
		}

		/**
		 * Method queues a packet written to the socket for logging
		 * 
		 * @param packet write packet
		 */
		public void logWriteOperation(long timeStamp, byte[] packet) {
			writePacketQueue.add(new Packet(timeStamp, packet, true));
		}

		/**
		 * Method queues a packet read from the socket for logging
		 * 
		 * @param packet read packet
		 */
		public void logReadOperation(long timeStamp, byte[] packet) {
			readPacketQueue.add(new Packet(timeStamp, packet, false));
		}

		/**
		 * Writes sourceFile as one entry named after it into resultFile, replacing any existing
		 * result; on any failure it deletes the partial zip and returns false, and it deletes the
		 * source only when remove is true and zipping succeeded.
		 */
		private boolean zipFileAndRemoveSource(File sourceFile, File resultFile, boolean remove) {
			ZipOutputStream zipStream = null;
			FileInputStream fst = null;
			try {
				final ZipEntry dirEntry = new ZipEntry(sourceFile.getName());
				FileUtils.deleteQuietly(resultFile);
				zipStream = new ZipOutputStream(new BufferedOutputStream(
						new FileOutputStream(resultFile, false), 1024 * 64));
				zipStream.setLevel(Deflater.BEST_COMPRESSION);
				zipStream.setMethod(ZipOutputStream.DEFLATED);
				zipStream.putNextEntry(dirEntry);
				final byte[] buffer = new byte[1024 * 64];
				int bytesRead = 0;
				fst = new FileInputStream(sourceFile);
				while ((bytesRead = fst.read(buffer)) >= 0) {
					zipStream.write(buffer, 0, bytesRead);
				}
				// Closing here completes the entry and the zip directory before the source may be
				// deleted; the close in finally then only repeats it.
				zipStream.close();
			} catch (Throwable e) {
				if (logger != null) {
					logger.dilogError("Can't zip file " + sourceFile + " as "
							+ resultFile, e);
				}
				IOUtils.closeQuietly(zipStream);
				FileUtils.deleteQuietly(resultFile);
				return false;
			} finally {
				IOUtils.closeQuietly(zipStream);
				IOUtils.closeQuietly(fst);
			}
			if (remove) {
				if (!FileUtils.deleteQuietly(sourceFile) && logger != null) {
					logger.dilogInfo("Can't remove source file " + sourceFile
							+ " after zipping ");
				}
			}
			return true;
		}

		/**
		 * Method is responsible for closing current logging session.
		 */
		public void end() {
			if (logger != null) {
				logger.dilogInfo("Called end for JDWP log session stream [" + sessionLogFile
						+ ']');
			}
			// compareAndSet lets only the first call act. If the thread is not alive, nothing else
			// will close the stream, so it is closed here; otherwise the thread is interrupted and
			// closes the stream itself after leaving its loop.
			if (active.compareAndSet(true, false)) {
				if (!theThread.isAlive()) {
					if (fileLogStream != null) {
						IOUtils.closeQuietly(fileLogStream);
					}
				} else {
					try {
						theThread.interrupt();
					} catch (Exception e) {
						// Do nothing
					}
				}
			}
		}

		public Object getConnection() {
			return connection;
		}

		public File getSessionLogFile() {
			return sessionLogFile;
		}

		/**
		 * An interrupt during sleep is swallowed, which clears the interrupt flag; the loop still
		 * stops because end() clears active before interrupting.
		 */
		private static void delay(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// NOP
			}
		}

		/**
		 * Method is logging thread body
		 */
		public void run() {
			if (logger != null) {
				logger.dilogInfo("Thread for JDWP stream log has been started ["
						+ Thread.currentThread().getName() + ']');
			}
			final List<Packet> sortedPackets = new ArrayList<Packet>(256);
			boolean lazyHeader = true;
			// Runs until end() clears active, the thread is interrupted, or a write failure clears
			// active.
			while (active.get() && !Thread.currentThread().isInterrupted()) {
				delay(300);
				// First of all...
				// Repack current packet into the sorted list
				while (!writePacketQueue.isEmpty() || !readPacketQueue.isEmpty()) {
					final Packet writePacket = writePacketQueue.poll();
					final Packet readPacket = readPacketQueue.poll();
					if (writePacket != null) {
						sortedPackets.add(writePacket);
					}
					if (readPacket != null) {
						sortedPackets.add(readPacket);
					}
				}
				Collections.sort(sortedPackets);
				// Then write all packets into the file
				try {
					// The header goes out once, on the first pass, even when that batch is empty;
					// if the loop never runs, the file has no header.
					if (lazyHeader) {
						// Saving the file header
						// file signature -> custom integer
						// format of saving date -> integer (bit flag) (not used
						// now)
						// base time -> long
						fileLogStream.writeInt(-1162166070);
						fileLogStream.writeInt(1024 * 64);
						fileLogStream.writeLong(baseTime);
						lazyHeader = false;
					}
					// Each record is a boolean (true for write), the offset from baseTime and the
					// byte length as compact ints, then the raw bytes; for example an 11-byte
					// write stamped baseTime+250 becomes true, 250, 11 and its 11 bytes. The
					// offset is cast to int, so it wraps after 2^31 ms, about 24.8 days.
					for (Packet pkt : sortedPackets) {
						fileLogStream.writeBoolean(pkt.isWriteOperation());
						PackUtils.writeCompactInt(fileLogStream, (int) (pkt.getTimeStamp() - baseTime));
						final byte[] data = pkt.getPacket();
						PackUtils.writeCompactInt(fileLogStream, data.length);
						fileLogStream.write(data);
					}
					// The batch is cleared only after a successful write; after an exception
					// active is false and the loop ends.
					sortedPackets.clear();
				} catch (Exception ex) {
					active.set(false);
					if (logger != null) {
						logger.dilogError("Exception during JDWP log saving [" + sessionLogFile
								+ ']', ex);
					}
				}
			}
			// Packets still queued when the loop ends are discarded, not written.
			active.set(false);
			writePacketQueue.clear();
			readPacketQueue.clear();
			try {
				fileLogStream.flush();
			} catch (Exception ex) {
				// NOP
			} finally {
				IOUtils.closeQuietly(fileLogStream);
			}
			// Then we need to zip the file if we have such
			// requirement from the user.
			if (zipResult && !Thread.currentThread().isInterrupted()) {
				final File theZipFile = new File(sessionLogFile.getParent(),
						sessionLogFile.getName() + ".zip");
				zipFileAndRemoveSource(sessionLogFile, theZipFile, true);
			}
		}

	}

	private final boolean zipResult;

	private final File folder;

	private final String name;

	private final String extension;

	/**
	 * Static, so numbering continues across all DILog instances and each new session takes the
	 * next number.
	 */
	private static final AtomicInteger sessionIndexCounter = new AtomicInteger(0);

	/**
	 * Keyed by identity, so a connection is matched by reference rather than equals; the
	 * synchronized wrapper makes each single get, put and remove atomic.
	 */
	private final Map<Object, SessionLogger> sessionLoggerMap = Collections
			.synchronizedMap(new IdentityHashMap<Object, SessionLogger>());

	private final Logger logger;

	/**
	 * Creates a new instance of JDWP logger object.
	 * 
	 * @param sessionFile session file
	 */
	public DILog(Logger logger, File sessionFile, boolean zipResult) {
		super();
		this.zipResult = zipResult;
		this.logger = logger;
		// sessionFile is only a name template: /tmp/jdwp.log gives folder /tmp, name jdwp and
		// extension log, and sessions are written as jdwp.1.log, jdwp.2.log and so on.
		folder = sessionFile.getParentFile();
		final String fileName = sessionFile.getName();
		extension = FilenameUtils.getExtension(fileName);
		name = FilenameUtils.getBaseName(fileName);
	}

	public void onConnectionWrapped(Object wrappedConnection, Object originalConnection) {
		File theLogFileForSession = null;
		// Skips any number whose plain or zipped file already exists, so earlier logs are kept; if
		// jdwp.1.log.zip exists, the next try is jdwp.2.log.
		do {
			theLogFileForSession = new File(folder, name + '.'
					+ sessionIndexCounter.incrementAndGet() + '.' + extension);
		} while (theLogFileForSession.isFile()
				|| new File(folder, theLogFileForSession.getName() + ".zip").isFile());
		try {
			// Wrapping the same connection again only warns; put then replaces the earlier logger
			// in the map, and that earlier logger is not ended here.
			if (sessionLoggerMap.containsKey(wrappedConnection) && (logger != null)) {
				logger
						.dilogInfo("WARNING! Detetced already activated JDWP log for connection "
								+ wrappedConnection);
			}
			final SessionLogger newSessionLogger = new SessionLogger(logger, wrappedConnection,
					theLogFileForSession, zipResult);
			sessionLoggerMap.put(wrappedConnection, newSessionLogger);
			newSessionLogger.start();
			if (logger != null) {
				logger.dilogInfo("Created a JDWP Connection Watcher with the log file "
						+ theLogFileForSession);
			}
		} catch (Exception ex) {
			if (logger != null) {
				logger.dilogError("Can't init JDWP session log for file " + theLogFileForSession,
						ex);
			}
			// Removes and ends whatever logger is mapped to this connection at this point, whether
			// the one just started or an earlier one.
			final SessionLogger mayBeInitedLogger = sessionLoggerMap.remove(wrappedConnection);
			if (mayBeInitedLogger != null) {
				mayBeInitedLogger.end();
			}
		}
	}

	public void onVirtualMachineCreated(Object vm, Object connection) {
		// Doing nothing
	}

	/**
	 * The packet is stamped when the callback runs and returned as given, so logging never alters
	 * the stream; connections without a session pass straight through.
	 */
	public byte[] connectionReadPacket(Object connection, byte[] data) {
		final long timestamp = System.currentTimeMillis();
		final SessionLogger log = sessionLoggerMap.get(connection);
		if (log != null) {
			try {
				log.logReadOperation(timestamp, data);
			} catch (Exception ex) {
				if (logger != null) {
					logger.dilogError("Can't log a reading packet", ex);
				}
			}
		}
		return data;
	}

	private static int extractIntegerFromArray(byte[] data, int offset) {
		final int byte0 = data[offset++] & 0xff;
		final int byte1 = data[offset++] & 0xff;
		final int byte2 = data[offset++] & 0xff;
		final int byte3 = data[offset] & 0xff;
		return (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | byte3;
	}

	public byte[] connectionWritePacket(Object connection, byte[] data) {
		final long timestamp = System.currentTimeMillis();
		final SessionLogger log = sessionLoggerMap.get(connection);
		if (log != null) {
			try {
				log.logWriteOperation(timestamp, data);
			} catch (Exception ex) {
				if (logger != null) {
					logger.dilogError("Can't log a writting packet", ex);
				}
			}
		}
		return data;
	}

	/**
	 * Always returns true. end() only signals the thread, so the file may still be flushed and
	 * zipped after this returns.
	 */
	public boolean connectionClosing(Object connection) {
		final SessionLogger log = sessionLoggerMap.remove(connection);
		if (log != null) {
			log.end();
		}
		return true;
	}

	/**
	 * Ends every session still in the map when this object is finalized; each end is guarded so
	 * one failure does not stop the rest.
	 */
	@Override
	public void finalize() throws Throwable {
		try {
			super.finalize();
		} catch (Throwable th) {
			// Do nothing
		}
		try {
			for (SessionLogger l : sessionLoggerMap.values()) {
				try {
					l.end();
				} catch (Throwable th) {
					// NOP
				}
			}
			sessionLoggerMap.clear();
		} catch (Throwable th) {
			// Do nothing
		}
	}

}
