package com.talnolio.licensing;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * A license file as stored on disk: one serialized object holding the license payload (a
 * serialized property map) and the signature over that payload. It only carries the data; the
 * callers check the signature against their public keys before trusting the payload.
 */
public class UserLicense implements Serializable {

  private static final long serialVersionUID = 1L;

  private byte[] license;

  private byte[] signature;

  /**
   * The file the license was read from, or null when it came from bytes or a URL.
   */
  private transient File loadedFromFile;

  public byte[] getLicense() {
    return license;
  }

  public byte[] getSignature() {
    return signature;
  }

  public File getLoadedFromFile() {
    return loadedFromFile;
  }

  public static UserLicense loadInstance(File file) throws IOException, ClassNotFoundException {
    UserLicense result = loadInstance(new FileInputStream(file));
    result.loadedFromFile = file;
    return result;
  }

  public static UserLicense loadInstance(URL url) throws IOException, ClassNotFoundException {
    return loadInstance(url.openStream());
  }

  public static UserLicense loadInstance(byte[] bytes) throws IOException, ClassNotFoundException {
    return loadInstance(new ByteArrayInputStream(bytes));
  }

  /**
   * Reads one serialized UserLicense and closes the stream. Any other object fails the cast.
   */
  private static UserLicense loadInstance(InputStream in) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(in));
    try {
      return (UserLicense) ois.readObject();
    } finally {
      ois.close();
    }
  }
}
