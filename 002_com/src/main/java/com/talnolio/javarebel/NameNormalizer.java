/*
 * Normalizes numbered '$' suffixes in names and turns a built signature into an MD5 hex string.
 */
package com.talnolio.javarebel;

import java.util.regex.Pattern;

class NameNormalizer {

  private static final Pattern ANON_SUFFIX_PATTERN = Pattern.compile("\\$\\d+");

  static String normalizeName(String string){
    // Every '$' followed by digits becomes "#X", so "a/B$12$Inner" gives "a/B#X$Inner".
    return ANON_SUFFIX_PATTERN.matcher(string).replaceAll("#X");
  }

  static String hashSignature(StringBuilder signatureBuilder){
    // The bytes use the platform default charset.
    return HexDigestUtil.md5Hex(signatureBuilder.toString().getBytes());
  }
}
