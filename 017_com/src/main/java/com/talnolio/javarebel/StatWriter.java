/*
 * Writes each distinct statistics message once, as a line in a temporary file in the writable
 * directory, through one instance created at class initialization. On construction, the previous
 * run's temporary file is copied over the info file, then a fresh temporary file is opened. Writes
 * are serialized on the class lock and flushed after each message.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * This class writes each distinct statistics message once to a file in the metadata directory.
 * 
 */
public class StatWriter implements StatsFileNames {
    
    private volatile FileWriter writer = null;
    private static volatile boolean writing = false;
    private static final Set written = new HashSet(); 
    
    private static final Logger logger = LoggerFactory.getLogger("Core-Stat");
    
    private final static StatWriter instance = createInstance();
    
    private static synchronized StatWriter createInstance() {
        try {
            // Keeping writing true during construction makes any write attempted meanwhile return
            // at once.
            writing = true;
            return new StatWriter();
        } finally {
            writing = false;
        }
    }

    private StatWriter() {
        try {
            final File metaDir = RebelEnvironment.getWritableDir();
            // This failure, like any other here, is only logged; writer stays null, so later
            // messages are dropped.
            if (metaDir == null)
                throw new RuntimeException("Unable to write file " + INFO_FILE_NAME + " -- metadata-dir is null!");

            final File tmpFile = new File(metaDir, INFO_TMP_FILE_NAME);
            final File realFile = new File(metaDir, INFO_FILE_NAME);
            realFile.delete();

            if (tmpFile.exists()) {
                try {
                    FileCopier.copyFile(tmpFile, realFile);
                } catch (Exception e) {
                    logger.error(e);
                }
                tmpFile.delete();
            }
            writer = new FileWriter(tmpFile);
        } catch (Throwable t) {
            logger.error(t);
        }
    }
        
    public static synchronized void write(final String message) {
        // The flag stops nested writes on the same thread, which the reentrant lock would let in.
        // A message is marked written before output, so a failed write is not retried.
        if (writing) return;
        if (written.contains(message)) return;
        written.add(message);
        try {
            writing = true;
            final FileWriter rw = instance.writer;
            if (rw != null) {
                try {
                    rw.write(message);
                    rw.write(Newlines.LINE_SEPARATOR);
                } finally {
                    rw.flush();
                }
            }
        } catch (Throwable t) {
            logger.error(t);
        } finally {
            writing = false;
        }
    }
}
