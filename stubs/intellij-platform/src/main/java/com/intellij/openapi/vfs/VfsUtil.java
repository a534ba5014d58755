// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.vfs.VfsUtil in its newer form
// (findFileByIoFile(File, boolean), copy(Object, VirtualFile, VirtualFile), a public createDirectoryIfMissing(String))
// that replaces the openapi 7.0.3 one; the IDE provides the real one. Only the members that the plug-in parts call; they
// go to the local file system and the files themselves.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class VfsUtil {

  public static String loadText(VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), file.getCharset());
  }

  public static void saveText(VirtualFile file, String text) throws IOException {
    file.setBinaryContent(text.getBytes(file.getCharset()));
  }

  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    for (VirtualFile parent = strict ? file.getParent() : file; parent != null; parent = parent.getParent()) {
      if (parent.equals(ancestor)) {
        return true;
      }
    }
    return false;
  }

  /** The path of file below ancestor, its names joined by separator; null when ancestor is not above file. */
  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    StringBuilder path = new StringBuilder();
    for (VirtualFile f = file; f != null; f = f.getParent()) {
      if (f.equals(ancestor)) {
        return path.toString();
      }
      if (path.length() > 0) {
        path.insert(0, separator);
      }
      path.insert(0, f.getName());
    }
    return null;
  }

  public static VirtualFile findFileByURL(URL url) {
    if ("file".equals(url.getProtocol())) {
      try {
        return LocalFileSystem.getInstance().findFileByIoFile(new File(url.toURI()));
      } catch (URISyntaxException | IllegalArgumentException e) {
        return null;
      }
    }
    return VirtualFileManager.getInstance().findFileByUrl(url.toExternalForm());
  }

  public static File virtualToIoFile(VirtualFile file) {
    return new File(file.getPath().replace('/', File.separatorChar));
  }

  /** With refresh, a file not yet known to the virtual file system is looked up on disk. */
  public static VirtualFile findFileByIoFile(File file, boolean refresh) {
    LocalFileSystem fs = LocalFileSystem.getInstance();
    return refresh ? fs.refreshAndFindFileByIoFile(file) : fs.findFileByIoFile(file);
  }

  /** The directory at path, created with its missing parents; null when it can't be made. */
  public static VirtualFile createDirectoryIfMissing(String path) throws IOException {
    File dir = new File(path);
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(dir);
    if (file != null) {
      return file;
    }
    File parentDir = dir.getParentFile();
    VirtualFile parent = parentDir == null ? null : createDirectoryIfMissing(parentDir.getPath());
    return parent == null ? null : parent.createChildDirectory(LocalFileSystem.getInstance(), dir.getName());
  }

  /** Copies file into the directory toDir under its own name. */
  public static void copy(Object requestor, VirtualFile file, VirtualFile toDir) throws IOException {
    file.copy(requestor, toDir, file.getName());
  }
}
