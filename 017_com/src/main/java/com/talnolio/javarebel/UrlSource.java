/*
 * Application source read from a URL whose stream is unzipped into the destination; I/O errors,
 * including on close, are rethrown unchecked.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class UrlSource extends AppSource
{
  private final URL url;

  public UrlSource(URL url)
  {
    this.url = url;
  }

  public void copyTo(File dest)
  {
    InputStream in = null;
    try {
      in = this.url.openStream();
      ZipUtil.unzip(in, dest);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    finally {
      try {
        if (in != null)
          in.close();
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public String getPath2()
  {
    // Only the URL's path part is reported, without scheme or host.
    return this.url.getPath();
  }
}
