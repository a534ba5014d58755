package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import org.zeroturnaround.javarebel.ClassResource;

/**
 *  Simple implementation of {@link ClassResource} support for loading 
 *  class-files from file. 
 */
public class FileClassResource implements ClassResource {
    private URL url;
    private File file;

    public FileClassResource(URL url)
    {
      this.url = url;
      // The URL path is percent-decoded into a file path, e.g. "/a%20b/C.class" becomes "/a
      // b/C.class". A '+' is escaped first so that URLDecoder keeps it as a plus sign.
      file = new File(URLDecoder.decode(url.getPath().replaceAll("\\+", "%2B")));
    }

    public byte[] getBytes() {
    
      InputStream is = null;
      try {
        is = new FileInputStream(file);
      } catch (FileNotFoundException e) {
        // A missing file surfaces as an unchecked exception, not a null result.
        throw new RuntimeException(e);
      }

      try {
        // The buffer size comes from the file length at read time, cast to int.
        byte[] bytecode = new byte[(int)file.length()];
        int offset = 0;
        int readCount = 0;
    
        // Stops when the buffer is full or read returns -1 at end of stream.
        while (offset < bytecode.length
               && (readCount = is.read(bytecode, offset, 
                                       bytecode.length-offset)) >= 0) {
          offset += readCount;
        }
    
        // Ensure all the bytes have been read in
        if (offset < bytecode.length) {
          // Fewer bytes than the length reported earlier, e.g. from a file that shrank, is an
          // error rather than a short result.
          throw new IOException("Could not completely read file "
                                + file.getName());
        }
    
        return bytecode;
      } catch (IOException e) {
          throw new RuntimeException(e);
      } finally {
        try
        {
          // is cannot be null here, because a failed open throws before the try.
          is.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }          
    }

    /**
     * File.lastModified gives 0 when the file is missing.
     */
    public long lastModified() {
        return file.lastModified();
    }

    public String toString() {
        return url.toString();
    }

    public URL toURL() {
        return url;
    }
}
