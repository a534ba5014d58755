// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.vfs.VirtualFile in its newer form
// (getCanonicalPath()) that replaces the openapi 7.0.3 one; the IDE provides the real one. Members as in 7.0.3; the
// file operations go to the file's VirtualFileSystem.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.Icon;

public abstract class VirtualFile extends UserDataHolderBase implements ModificationTracker {

  public static final Key<Object> REQUESTOR_MARKER = new Key<Object>("REQUESTOR_MARKER");

  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  public static final String PROP_NAME = "name";

  public static final String PROP_WRITABLE = "writable";

  private Charset myCharset;

  private byte[] myBOM;

  protected VirtualFile() {
  }

  public abstract String getName();

  public abstract VirtualFileSystem getFileSystem();

  public abstract String getPath();

  /** The path with symbolic links resolved; here the path itself. */
  public String getCanonicalPath() {
    return getPath();
  }

  public abstract String getUrl();

  public final String getPresentableUrl() {
    return getFileSystem().extractPresentableUrl(getPath());
  }

  public String getExtension() {
    String name = getName();
    int index = name.lastIndexOf('.');
    return index < 0 ? null : name.substring(index + 1);
  }

  public String getNameWithoutExtension() {
    String name = getName();
    int index = name.lastIndexOf('.');
    return index < 0 ? name : name.substring(0, index);
  }

  public void rename(Object requestor, String newName) throws IOException {
    if (!getName().equals(newName)) {
      getFileSystem().renameFile(requestor, this, newName);
    }
  }

  public abstract boolean isWritable();

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  public VirtualFile findChild(String name) {
    VirtualFile[] children = getChildren();
    if (children != null) {
      for (VirtualFile child : children) {
        if (child.nameEquals(name)) {
          return child;
        }
      }
    }
    return null;
  }

  public VirtualFile findOrCreateChildData(Object requestor, String name) throws IOException {
    VirtualFile child = findChild(name);
    return child != null ? child : createChildData(requestor, name);
  }

  public Icon getIcon() {
    return getFileType().getIcon();
  }

  public FileType getFileType() {
    return FileTypeManager.getInstance().getFileTypeByFile(this);
  }

  public VirtualFile findFileByRelativePath(String relPath) {
    VirtualFile file = this;
    for (String part : relPath.split("/")) {
      if (part.length() == 0 || ".".equals(part)) {
        continue;
      }
      file = "..".equals(part) ? file.getParent() : file.findChild(part);
      if (file == null) {
        return null;
      }
    }
    return file;
  }

  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
    return getFileSystem().createChildDirectory(requestor, this, name);
  }

  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    return getFileSystem().createChildFile(requestor, this, name);
  }

  public void delete(Object requestor) throws IOException {
    getFileSystem().deleteFile(requestor, this);
  }

  public void move(Object requestor, VirtualFile newParent) throws IOException {
    getFileSystem().moveFile(requestor, this, newParent);
  }

  public VirtualFile copy(Object requestor, VirtualFile newParent, String copyName) throws IOException {
    return getFileSystem().copyFile(requestor, this, newParent, copyName);
  }

  public final void setBinaryContent(byte[] content) throws IOException {
    setBinaryContent(content, -1, -1);
  }

  public Charset getCharset() {
    return myCharset != null ? myCharset : Charset.defaultCharset();
  }

  public void setCharset(Charset charset) {
    myCharset = charset;
  }

  protected boolean isCharsetSet() {
    return myCharset != null;
  }

  public void setBinaryContent(byte[] content, long newModificationStamp, long newTimeStamp) throws IOException {
    OutputStream outputStream = getOutputStream(this, newModificationStamp, newTimeStamp);
    try {
      outputStream.write(content);
    }
    finally {
      outputStream.close();
    }
  }

  public final OutputStream getOutputStream(Object requestor) throws IOException {
    return getOutputStream(requestor, -1, -1);
  }

  public abstract OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException;

  public abstract byte[] contentsToByteArray() throws IOException;

  public long getModificationStamp() {
    return getTimeStamp();
  }

  public abstract long getTimeStamp();

  public abstract long getLength();

  public void refresh(boolean asynchronous, boolean recursive) {
    refresh(asynchronous, recursive, null);
  }

  public abstract void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable);

  public String getPresentableName() {
    return getName();
  }

  public long getModificationCount() {
    return getModificationStamp();
  }

  protected boolean nameEquals(String name) {
    return File.separatorChar == '/' ? getName().equals(name) : getName().equalsIgnoreCase(name);
  }

  public abstract InputStream getInputStream() throws IOException;

  public byte[] getBOM() {
    return myBOM;
  }

  public void setBOM(byte[] BOM) {
    myBOM = BOM;
  }

  public String toString() {
    return "VirtualFile: " + getPresentableUrl();
  }

  public boolean exists() {
    return isValid();
  }

  public boolean isInLocalFileSystem() {
    return getFileSystem() instanceof LocalFileSystem;
  }
}
