package com.talnolio.serversetup.investigator.dsl;

import com.talnolio.serversetup.investigator.dsl.exceptions.NotFoundException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Walks a server's folders from a root: goes into sub folders and opens text files there, failing
 * with NotFoundException where one is missing.
 */
public class ServerDSLContext {

  private final File root;
  private File currentFolder;
  private File openedFile;
  private String openedText;

  public ServerDSLContext(File root) {
    this.root = root;
    this.currentFolder = root;
  }

  public File getRoot() {
    return root;
  }

  public File getCurrentFolder() {
    return currentFolder;
  }

  public OS getOS() {
    return OS.current();
  }

  public ServerDSLContext gotoFolder(String path) {
    File folder = new File(currentFolder, path);
    if (!folder.isDirectory()) {
      throw new NotFoundException("Folder not found: " + folder);
    }
    currentFolder = folder;
    return this;
  }

  public ServerDSLContext openTextFile(String path) {
    File file = new File(currentFolder, path);
    if (!file.isFile()) {
      throw new NotFoundException("File not found: " + file);
    }
    try {
      openedText = FileUtils.readFileToString(file, "UTF-8");
    } catch (IOException e) {
      throw new NotFoundException("Can't read " + file + ": " + e.getMessage());
    }
    openedFile = file;
    return this;
  }

  public File getOpenedFile() {
    return openedFile;
  }

  public String getOpenedTextFileAsString() {
    return openedText;
  }
}
