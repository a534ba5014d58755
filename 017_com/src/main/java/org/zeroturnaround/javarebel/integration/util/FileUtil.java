package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;
import java.security.AccessController;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Utils for handling file operations.
 */
public class FileUtil {
    private static final Logger log = LoggerFactory.getInstance();

    /**
     * Copies the source file to the destination file.
     * 
     * @param srcFile  the file to read from
     * @param destFile the file to write to
     * @throws IOException In case of an I/O problem
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
      if (log.isEnabled()) log.log("Copying " + srcFile + " to " + destFile);
      
      // The input is opened before the try. If opening the output fails, finally still closes the
      // input. An existing destination is overwritten.
      InputStream input = new FileInputStream(srcFile);
      OutputStream output = null;
      try {
        output = new FileOutputStream(destFile);
        copy(input, output);
      } finally {
          closeQuietly(input);
          closeQuietly(output);
      }
    }

    /**
     * Copies bytes from the input to the output stream.
     * 
     * @param input  the input stream to read from
     * @param output the output stream to write to
     * @throws IOException In case of an I/O problem
     */   
    private static void copy(InputStream input, OutputStream output) throws IOException {      
      // Copies in 4096-byte chunks until read returns -1.
      byte[] buffer = new byte[4096];
      int n = 0;
      while (-1 != (n = input.read(buffer))) {
          output.write(buffer, 0, n);
      }
    }

    /**
     * Deletes a file. If file is a directory, delete it and all sub-directories.
     * <p>
     * The difference between File.delete() and this method are:
     * <ul>
     * <li>A directory to be deleted does not have to be empty.</li>
     * <li>You get exceptions when a file or directory cannot be deleted.
     *      (java.io.File methods returns a boolean)</li>
     * </ul>
     * 
     * @param file  file or directory to delete, must not be <code>null</code>
     * @throws NullPointerException if the file is <code>null</code>
     * @throws IOException in case deletion is unsuccessful
     */
    public static void forceDelete(File file) throws IOException {
      if (log.isEnabled()) log.log("Deleting " + file);
      
      doForceDelete(file);
      
      if (log.isEnabled()) log.log("Deleted " + file);
    }      

    private static void doForceDelete(File file) throws IOException {
      // Children are deleted first because File.delete fails on a non-empty directory. If
      // listFiles returns null, the directory delete is still attempted and throws if it fails.
      if (file.isDirectory()) {
        // listFiles() may return null on an I/O error
        File[] files = file.listFiles();
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            File childFile = files[i];
            doForceDelete(childFile);
          }
        }
      }

      delete(file);
    }

    private static void delete(final File file) throws IOException {
      // Runs the delete with this code's own permissions under a security manager. A false result,
      // including for a missing file, becomes an IOException.
      if (!((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            return Boolean.valueOf(file.delete());
        }}))
        .booleanValue()) 
      {
        throw new IOException("Could not delete " + file);
      }
    }
  
    /**
     * Get Extension of file.
     * 
     * @param file
     * @return extension or null if no extension could be found
     */
    public static String getExtension(File file) {
      String path = file.getName();
      int ix = path.lastIndexOf('.');
      // Text after the last dot of the file name. "a.tar.gz" gives "gz", no dot gives null, and a
      // trailing dot gives "".
      return ix == -1 ? null : path.substring(ix + 1);
    }

    /**
     * Close failures are ignored so they cannot mask an earlier exception.
     */
    private static void closeQuietly(InputStream input) {
      try {
        if (input != null) {
          input.close();
        }
      } catch (IOException ioe) {}
    }
    
    private static void closeQuietly(OutputStream output) {
      try {
        if (output != null) {
          output.close();
        }
      } catch (IOException ioe) {}
    }
}
