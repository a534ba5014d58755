package org.zeroturnaround.eclipse.jrebel.remoting.files;

import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * A workspace file as a remoting source; its path is the file's location on disk.
 */
public class EclipseSource implements Source {

  private final IFile file;

  public EclipseSource(IFile file) {
    this.file = file;
  }

  public String getPath() {
    return file.getLocation() == null ? file.getFullPath().toString() : file.getLocation().toOSString();
  }

  public InputStream getInputStream() throws IOException {
    try {
      return file.getContents(true);
    } catch (CoreException e) {
      throw new IOException("Cannot read " + getPath(), e);
    }
  }

  public String getHash() {
    try {
      return IoUtil.getHashAndClose(getInputStream());
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public String toString() {
    return getPath();
  }
}
