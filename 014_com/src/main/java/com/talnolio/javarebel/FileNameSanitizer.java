package com.talnolio.javarebel;

/**
 * Turns a name built from path components into one that is safe as a single directory name.
 */
class FileNameSanitizer {

  /**
   * Letters, digits, '.', '-' and '_' are kept; every other character, such as a path separator,
   * a drive colon or a space, becomes '_'.
   */
  static String sanitize(String name) {
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
    }
    return sb.toString();
  }
}
