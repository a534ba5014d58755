package com.talnolio.javarebel;

public class PathUtils {

  public static String firstSegment(String relativePath) {
    return PropertyNormalizer.firstToken(normalizePath(relativePath), "/");
  }

  public static String lastSegment(String relativePath) {
    return PropertyNormalizer.lastToken(normalizePath(relativePath), "/");
  }

  public static String normalizePath(String relativePath) {
    return PropertyNormalizer.normalize(relativePath, "/");
  }

}
