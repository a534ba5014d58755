/*
 * Serves a class or resource stored as a plain file on disk. The file path is derived once from
 * the URL, bytes are read fresh on every getBytes call, and the file's own timestamp backs
 * lastModified, so edits to the file show up on the next call. Only URLs whose path ends in .class
 * count as reloadable.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import org.zeroturnaround.javarebel.ClassResource;

public class FileClassResource implements ClassResource {

  private URL url;
  private File file;

  public FileClassResource(URL u) {
    this.url = u;
    // URLDecoder turns '+' into a space, so literal pluses are escaped first: /a+b/C.class becomes
    // /a%2Bb/C.class and decodes back to /a+b/C.class.
    this.file = new File(URLDecoder.decode(url.getPath().replaceAll("\\+", "%2B")));
  }

  public byte[] getBytes() {
    InputStream in;
    try {
      in = new FileInputStream(file);
    } catch (FileNotFoundException e1) {
      throw new RuntimeException(e1);
    }
    byte[] data = null;

    try {
      int len = (int) file.length();
      data = new byte[len];
      int pos = 0;
      int amt;
      // read may return fewer bytes than asked, so it repeats until the array is full. For a
      // 100-byte file, reads of 60 then 40 fill it, and a -1 before pos reaches len ends the loop
      // early.
      while (pos < len && (amt=in.read(data, pos, len-pos)) >= 0) {
        pos += amt;
      }
      if (pos < len) {
        throw new IOException("Could not completely read file " + file.getName());
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return data;
  }

  public long lastModified() {
    return file.lastModified();
  }

  public String toString(){
    return url.toString();
  }

  public URL toURL() {
    return this.url;
  }

  public boolean isReloadable() {
    String path = this.url.getPath();
    return path.endsWith(".class");
  }
}
