package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * File and directory helpers for temporary and cache files: reading and writing whole files,
 * creating directories, and deleting files or directory trees.
 */
public final class FileCleaner {

  private FileCleaner() {
  }

  /**
   * Deletes the file, or the directory with everything in it. Failures are ignored.
   */
  public static boolean deleteQuietly(File file) {
    return FileUtils.deleteQuietly(file);
  }

  /**
   * Same as deleteQuietly; a null or missing file is left alone.
   */
  public static void clean(File file) {
    deleteQuietly(file);
  }

  public static void deleteDirectory(File dir) throws IOException {
    FileUtils.deleteDirectory(dir);
  }

  public static void moveDirectory(File src, File dest) throws IOException {
    FileUtils.moveDirectory(src, dest);
  }

  /**
   * Creates the directory and any missing parents; fails if it cannot be created.
   */
  public static void makeDirs(File dir) throws IOException {
    FileUtils.forceMkdir(dir);
  }

  public static void mkdirs(File dir) throws IOException {
    makeDirs(dir);
  }

  public static byte[] readBytes(File file) throws IOException {
    return FileUtils.readFileToByteArray(file);
  }

  public static byte[] readFileBytes(File file) throws IOException {
    return readBytes(file);
  }

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    FileUtils.writeByteArrayToFile(file, bytes);
  }

  /**
   * Text is read and written as UTF-8.
   */
  public static String readText(File file) throws IOException {
    return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
  }

  public static void writeText(File file, String text) throws IOException {
    FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
  }

  public static void writeFile(File file, String text) throws IOException {
    writeText(file, text);
  }
}
