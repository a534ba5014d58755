/*
 * Folds accented and variant Latin letters to plain ASCII letters, then deletes every character
 * still outside the Basic Latin block. Each replaceAll runs on the output of the one before, so
 * the whole string is rescanned once per mapping and the rules apply in source order. A null input
 * returns null, and an empty string passes through every step unchanged.
 */
package com.talnolio.javarebel;

public class DiacriticsRemover {

  public static String removeDiacritics(String str) {
    // The guard keeps replaceAll from being called on null, which would throw
    // NullPointerException, and lets callers pass optional text straight through.
    if (str == null) return null;

    // replaceAll treats its first argument as a regular expression, but each pattern here is one
    // literal letter with no metacharacters, so it matches only that exact code point. Text in
    // decomposed form, a base letter followed by a separate combining accent, does not match these
    // precomposed patterns. It only loses the combining mark at the final Basic Latin filter, so
    // "e" plus a combining acute still ends up as "e".
    str = str.replaceAll("Á", "A");
    str = str.replaceAll("á", "a");
    str = str.replaceAll("Ă", "A");
    str = str.replaceAll("ă", "a");
    str = str.replaceAll("Ắ", "A");
    str = str.replaceAll("ắ", "a"); // with acute
    str = str.replaceAll("Ằ", "A");
    str = str.replaceAll("ằ", "a"); // with grave
    str = str.replaceAll("Ẵ", "A");
    str = str.replaceAll("ẵ", "a"); // with tilde
    str = str.replaceAll("Ẳ", "A");
    str = str.replaceAll("ẳ", "a"); // with hook above
    str = str.replaceAll("Â", "A");
    str = str.replaceAll("â", "a");
    str = str.replaceAll("Â", "A");
    str = str.replaceAll("â", "a");
    str = str.replaceAll("Ấ", "A");
    str = str.replaceAll("ấ", "a"); // with acute
    str = str.replaceAll("Ầ", "A");
    str = str.replaceAll("ầ", "a"); // with grave
    str = str.replaceAll("Ẫ", "A");
    str = str.replaceAll("ẫ", "a");
    str = str.replaceAll("Ẩ", "A");
    str = str.replaceAll("ẩ", "a");
    str = str.replaceAll("Ǎ", "A");
    str = str.replaceAll("ǎ", "a");
    str = str.replaceAll("Å", "A");
    str = str.replaceAll("å", "a");
    str = str.replaceAll("Ǻ", "A");
    str = str.replaceAll("ǻ", "a");
    str = str.replaceAll("Ä", "A");
    str = str.replaceAll("ä", "a");
    str = str.replaceAll("Ǟ", "A");
    str = str.replaceAll("ǟ", "a"); // with macrons
    str = str.replaceAll("Ã", "A"); // with tilde
    str = str.replaceAll("ã", "a");
    str = str.replaceAll("Ǡ", "A");
    str = str.replaceAll("ǡ", "a"); // with dot above
    str = str.replaceAll("Ą", "A"); // with ogonek
    str = str.replaceAll("ą", "a");
    str = str.replaceAll("Ā", "A"); // with macron
    str = str.replaceAll("ā", "a");
    str = str.replaceAll("Ả", "A"); // with hook above
    str = str.replaceAll("ả", "a");
    str = str.replaceAll("Ȁ", "A"); // with double grave
    str = str.replaceAll("ȁ", "a");
    str = str.replaceAll("Ȃ", "A"); // with inverted breve
    str = str.replaceAll("ȃ", "a");
    str = str.replaceAll("Ạ", "A"); // with dot below
    str = str.replaceAll("ạ", "a");
    str = str.replaceAll("Ặ", "A"); // with breve and dot below
    str = str.replaceAll("ặ", "a");
    str = str.replaceAll("Ậ", "A"); // with circumflex and dot below
    str = str.replaceAll("ậ", "a");
    str = str.replaceAll("Ḁ", "A"); // with ring
    str = str.replaceAll("ḁ", "a"); // with ring below
    str = str.replaceAll("Ⱥ", "A"); // with stroke
    str = str.replaceAll("ⱥ", "a");
    str = str.replaceAll("Ɐ", "A"); // upside down
    str = str.replaceAll("ɐ", "a");
    str = str.replaceAll("Ɑ", "A"); // script
    str = str.replaceAll("ɑ", "a");

    str = str.replaceAll("Ć", "C");
    str = str.replaceAll("ć", "c");
    str = str.replaceAll("Ĉ", "C"); // with circumflex
    str = str.replaceAll("ĉ", "c");
    str = str.replaceAll("Č", "C"); // with caron
    str = str.replaceAll("č", "c");
    str = str.replaceAll("Ċ", "C"); // with dot above
    str = str.replaceAll("ċ", "c");
    str = str.replaceAll("Ç", "C"); // cedilla
    str = str.replaceAll("ç", "c");
    str = str.replaceAll("Ḉ", "C"); // with cedilla and acute
    str = str.replaceAll("ḉ", "c");
    str = str.replaceAll("Ȼ", "C"); // with stroke
    str = str.replaceAll("ȼ", "c");
    str = str.replaceAll("Ƈ", "C"); // hook on top
    str = str.replaceAll("ƈ", "c");
    // Only the lowercase curl form has a rule here, so an uppercase curl variant, if present, is
    // simply dropped by the final filter.
    str = str.replaceAll("ɕ", "c"); // curl

    // The E group covers fewer variants than the A or O groups. A form with no rule, such as Ê or
    // ē, is deleted by the final filter rather than turned into E, so "Ēva" becomes "va".
    str = str.replaceAll("É", "E");
    str = str.replaceAll("é", "e");
    str = str.replaceAll("È", "E");
    str = str.replaceAll("è", "e"); // with grave
    str = str.replaceAll("Ě", "E");
    str = str.replaceAll("ě", "e"); // with caron
    str = str.replaceAll("Ë", "E");
    str = str.replaceAll("ë", "e");
    str = str.replaceAll("Ẽ", "E");
    str = str.replaceAll("ẽ", "e");
    str = str.replaceAll("Ę", "E");
    str = str.replaceAll("ę", "e");

    str = str.replaceAll("Ğ", "G");
    str = str.replaceAll("ğ", "g");

    str = str.replaceAll("Ó", "O");
    str = str.replaceAll("ó", "o");
    str = str.replaceAll("Ò", "O");
    str = str.replaceAll("ò", "o");
    str = str.replaceAll("Ŏ", "O");
    str = str.replaceAll("ŏ", "o");
    str = str.replaceAll("Ô", "O");
    str = str.replaceAll("ô", "o");
    str = str.replaceAll("Ố", "O");
    str = str.replaceAll("ố", "o");
    str = str.replaceAll("Ồ", "O");
    str = str.replaceAll("ồ", "o");
    str = str.replaceAll("Ỗ", "O");
    str = str.replaceAll("ỗ", "o");
    str = str.replaceAll("Ổ", "O");
    str = str.replaceAll("ổ", "o");
    str = str.replaceAll("Ǒ", "O");
    str = str.replaceAll("ǒ", "o");
    str = str.replaceAll("Ö", "O");
    str = str.replaceAll("ö", "o");
    str = str.replaceAll("Ȫ", "O");
    str = str.replaceAll("ȫ", "o");
    str = str.replaceAll("Ő", "O");
    str = str.replaceAll("ő", "o");
    str = str.replaceAll("Õ", "O");
    str = str.replaceAll("õ", "o");
    str = str.replaceAll("Ṍ", "O");
    str = str.replaceAll("ṍ", "o");
    str = str.replaceAll("Ṏ", "O");
    str = str.replaceAll("ṏ", "o");
    str = str.replaceAll("Ȭ", "O");
    str = str.replaceAll("ȭ", "o");
    str = str.replaceAll("Ȯ", "O");
    str = str.replaceAll("ȯ", "o");
    // These patterns are two code points, a base O or o followed by a combining mark, so they
    // match only that sequence. A bare O is already ASCII and is left alone.
    str = str.replaceAll("O͘", "O");
    str = str.replaceAll("o͘", "o");
    str = str.replaceAll("Ȱ", "O");
    str = str.replaceAll("ȱ", "o");
    str = str.replaceAll("Ø", "O");
    str = str.replaceAll("ø", "o");
    str = str.replaceAll("Ǿ", "O");
    str = str.replaceAll("ǿ", "o");
    str = str.replaceAll("Ǫ", "O");
    str = str.replaceAll("ǫ", "o");
    str = str.replaceAll("Ǭ", "O");
    str = str.replaceAll("ǭ", "o");
    str = str.replaceAll("Ō", "O");
    str = str.replaceAll("ō", "o");
    str = str.replaceAll("Ṓ", "O");
    str = str.replaceAll("ṓ", "o");
    str = str.replaceAll("Ṑ", "O");
    str = str.replaceAll("ṑ", "o");
    str = str.replaceAll("Ỏ", "O");
    str = str.replaceAll("ỏ", "o");
    str = str.replaceAll("Ȍ", "O");
    str = str.replaceAll("ȍ", "o");
    str = str.replaceAll("Ȏ", "O");
    str = str.replaceAll("ȏ", "o");
    str = str.replaceAll("Ơ", "O");
    str = str.replaceAll("ơ", "o");
    str = str.replaceAll("Ớ", "O");
    str = str.replaceAll("ớ", "o");
    str = str.replaceAll("Ờ", "O");
    str = str.replaceAll("ờ", "o");
    str = str.replaceAll("Ỡ", "O");
    str = str.replaceAll("ỡ", "o");
    str = str.replaceAll("Ở", "O");
    str = str.replaceAll("ở", "o");
    str = str.replaceAll("Ợ", "O");
    str = str.replaceAll("ợ", "o");
    str = str.replaceAll("Ọ", "O");
    str = str.replaceAll("ọ", "o");
    str = str.replaceAll("Ộ", "O");
    str = str.replaceAll("ộ", "o");
    str = str.replaceAll("Ɵ", "O");
    str = str.replaceAll("ɵ", "o");
    str = str.replaceAll("Ɔ", "O");
    str = str.replaceAll("ɔ", "o");
    str = str.replaceAll("ⱺ", "o");

    // Among the u letters only the diaeresis form is mapped, so other accented u letters disappear
    // entirely. For example "Zúñiga" becomes "Ziga", because neither ú nor ñ has a rule.
    str = str.replaceAll("ü", "u");
    str = str.replaceAll("Ü", "U");

    str = str.replaceAll("ž", "z");
    str = str.replaceAll("Ž", "Z");

    str = str.replaceAll("š", "s");
    str = str.replaceAll("Š", "S");

    // Ash ligatures map to a single e, not two letters, so "Æsop" becomes "Esop".
    str = str.replaceAll("æ", "e");
    str = str.replaceAll("Æ", "E");

    str = str.replaceAll("ø", "o");
    str = str.replaceAll("Ø", "O");

    // Sharp s expands to two letters, so the result can be longer than the input: "Straße" becomes
    // "Strasse".
    str = str.replaceAll("ẞ", "Ss");
    str = str.replaceAll("ß", "ss");

    // strip other unicode characters
    str = str.replaceAll("\\P{InBasic_Latin}","");

    
    // By this point the Basic Latin filter has removed every code point outside U+0000 to U+007F,
    // including unmapped letters, other scripts and emoji, so the result is pure ASCII and may be
    // shorter than the input. Tabs, newlines and other ASCII control characters are kept.
    return str;
  }

}
