package com.talnolio.javarebel;

/**
 * Utility class that removes diacritics (accents, ringlets) from their base characters if possible.
 * Any character that is not in the Basic Latin block afterwards is removed.
 */
public class DiacriticsStripper {

  /**
   * @param input text to be stripped
   * @return stripped text
   */
  public static String stripDiacritics(String input) {
    if (input == null) return null;
    // LATIN CAPITAL LETTER A WITH ACUTE
    // \u00c1 -> <00C1> 0041 0301
    return input.replaceAll("\u00c1", "A").replaceAll("\u00e1", "a") // A, WITH ACUTE => <00C1> 0041 0301
        // LATIN CAPITAL LETTER A WITH BREVE
        .replaceAll("\u0102", "A").replaceAll("\u0103", "a") // A, WITH BREVE => <0102> 0041 0306
        .replaceAll("\u1eae", "A").replaceAll("\u1eaf", "a") // A, WITH BREVE AND ACUTE => <1EAE> 0102 0301
        .replaceAll("\u1eb0", "A").replaceAll("\u1eb1", "a") // A, WITH BREVE AND GRAVE => <1EB0> 0102 0300
        .replaceAll("\u1eb4", "A").replaceAll("\u1eb5", "a") // A, WITH BREVE AND TILDE => <1EB4> 0102 0303
        .replaceAll("\u1eb2", "A").replaceAll("\u1eb3", "a") // A, WITH BREVE AND HOOK ABOVE => <1EB2> 0102 0309

        // LATIN CAPITAL LETTER A WITH CIRCUMFLEX
        .replaceAll("\u00c2", "A").replaceAll("\u00e2", "a") // A, WITH CIRCUMFLEX => <00C2> 0041 0302
        .replaceAll("\u00c2", "A").replaceAll("\u00e2", "a") // A, WITH CIRCUMFLEX => <00C2> 0041 0302
        .replaceAll("\u1ea4", "A").replaceAll("\u1ea5", "a") // A, WITH CIRCUMFLEX AND ACUTE => <1EA4> 00C2 0301
        .replaceAll("\u1ea6", "A").replaceAll("\u1ea7", "a") // A, WITH CIRCUMFLEX AND GRAVE => <1EA6> 00C2 0300
        .replaceAll("\u1eaa", "A").replaceAll("\u1eab", "a") // A, WITH CIRCUMFLEX AND TILDE => <1EAA> 00C2 0303
        .replaceAll("\u1ea8", "A").replaceAll("\u1ea9", "a") // A, WITH CIRCUMFLEX AND HOOK ABOVE => <1EA8> 00C2 0309

        // LATIN CAPITAL LETTER A WITH CARON
        .replaceAll("\u01cd", "A").replaceAll("\u01ce", "a") // A, WITH CARON => <01CD> 0041 030C

        // LATIN CAPITAL LETTER A WITH RING ABOVE
        .replaceAll("\u00c5", "A").replaceAll("\u00e5", "a") // A, WITH RING ABOVE => <00C5> 0041 030A
        .replaceAll("\u01fa", "A").replaceAll("\u01fb", "a") // A, WITH RING ABOVE AND ACUTE => <01FA> 00C5 0301

        // LATIN CAPITAL LETTER A WITH DIAERESIS
        .replaceAll("\u00c4", "A").replaceAll("\u00e4", "a") // A, WITH DIAERESIS => <00C4> 0041 0308
        .replaceAll("\u01de", "A").replaceAll("\u01df", "a") // A, WITH DIAERESIS AND MACRON => <01DE> 00C4 0304
        // LATIN CAPITAL LETTER A WITH TILDE
        .replaceAll("\u00c3", "A").replaceAll("\u00e3", "a") // A, WITH TILDE => <00C3> 0041 0303
        .replaceAll("\u01e0", "A").replaceAll("\u01e1", "a") // A, WITH TILDE AND MACRON => <01E0> 00C3 0304

        // LATIN CAPITAL LETTER A WITH OGONEK
        .replaceAll("\u0104", "A").replaceAll("\u0105", "a") // A, WITH OGONEK => <0104> 0041 0328
        // LATIN CAPITAL LETTER A WITH MACRON
        .replaceAll("\u0100", "A").replaceAll("\u0101", "a") // A, WITH MACRON => <0100> 0041 0304
        // LATIN CAPITAL LETTER A WITH HOOK ABOVE
        .replaceAll("\u1ea2", "A").replaceAll("\u1ea3", "a") // A, WITH HOOK ABOVE => <1EA2> 0041 0309
        // LATIN CAPITAL LETTER A WITH DOUBLE GRAVE
        .replaceAll("\u0200", "A").replaceAll("\u0201", "a") // A, WITH DOUBLE GRAVE => <0200> 0041 030F
        // LATIN CAPITAL LETTER A WITH INVERTED BREVE
        .replaceAll("\u0202", "A").replaceAll("\u0203", "a") // A, WITH INVERTED BREVE => <0202> 0041 0311
        // LATIN CAPITAL LETTER A WITH DOT BELOW
        .replaceAll("\u1ea0", "A").replaceAll("\u1ea1", "a") // A, WITH DOT BELOW => <1EA0> 0041 0323
        .replaceAll("\u1eb6", "A").replaceAll("\u1eb7", "a") // A, WITH BREVE AND DOT BELOW => <1EB6> 0102 0323
        .replaceAll("\u1eac", "A").replaceAll("\u1ead", "a") // A, WITH CIRCUMFLEX AND DOT BELOW => <1EAC> 00C2 0323

        // LATIN CAPITAL LETTER A WITH RING BELOW
        .replaceAll("\u1e00", "A").replaceAll("\u1e01", "a") // A, WITH RING BELOW => <1E00> 0041 0325

        .replaceAll("\u023a", "A").replaceAll("\u2c65", "a") // A, WITH STROKE

        .replaceAll("\u2c6f", "A").replaceAll("\u0250", "a") // TURNED A => <2C6F> [CAPITAL] 0250

        // LATIN LETTER ALPHA
        .replaceAll("\u2c6d", "A").replaceAll("\u0251", "a") // ALPHA => <2C6D> [CAPITAL] 0251

        // LATIN CAPITAL LETTER C WITH ACUTE
        .replaceAll("\u0106", "C").replaceAll("\u0107", "c") // C, WITH ACUTE => <0106> 0043 0301

        // LATIN CAPITAL LETTER C WITH CIRCUMFLEX
        .replaceAll("\u0108", "C").replaceAll("\u0109", "c") // C, WITH CIRCUMFLEX => <0108> 0043 0302

        // LATIN CAPITAL LETTER C WITH CARON
        .replaceAll("\u010c", "C").replaceAll("\u010d", "c") // C, WITH CARON => <010C> 0043 030C

        // LATIN CAPITAL LETTER C WITH DOT ABOVE
        .replaceAll("\u010a", "C").replaceAll("\u010b", "c") // C, WITH DOT ABOVE => <010A> 0043 0307

        // LATIN CAPITAL LETTER C WITH CEDILLA
        .replaceAll("\u00c7", "C").replaceAll("\u00e7", "c") // C, WITH CEDILLA => <00C7> 0043 0327
        .replaceAll("\u1e08", "C").replaceAll("\u1e09", "c") // C, WITH CEDILLA AND ACUTE => <1E08> 00C7 0301

        // LATIN CAPITAL LETTER C WITH STROKE
        .replaceAll("\u023b", "C").replaceAll("\u023c", "c") // C, WITH STROKE

        // LATIN CAPITAL LETTER C WITH HOOK
        .replaceAll("\u0187", "C").replaceAll("\u0188", "c") // C, WITH HOOK

        .replaceAll("\u0255", "c") // C, WITH CURL

        .replaceAll("\u00C9", "E").replaceAll("\u00E9", "e") // E, WITH ACUTE => <00C9> 0045 0301
        .replaceAll("\u00C8", "E").replaceAll("\u00E8", "e") // E, WITH GRAVE => <00C8> 0045 0300
        .replaceAll("\u011a", "E").replaceAll("\u011b", "e") // E, WITH CARON => <011A> 0045 030C
        .replaceAll("\u00CA", "E").replaceAll("\u00EA", "e") // E, WITH CIRCUMFLEX => <00CA> 0045 0302

        .replaceAll("\u00cb", "E").replaceAll("\u00eb", "e") // LATIN CAPITAL LETTER E WITH DIAERESIS => <00CB> 0045 0308
        .replaceAll("\u1ebc", "E").replaceAll("\u1ebd", "e") // LATIN CAPITAL LETTER E WITH TILDE    => <1EBC> 0045 0303
        .replaceAll("\u0118", "E").replaceAll("\u0119", "e") // LATIN CAPITAL LETTER E WITH OGONEK => <0118> 0045 0328
        .replaceAll("\u011e", "G").replaceAll("\u011f", "g")  // LATIN CAPITAL LETTER G WITH BREVE => <011E> 0047 0306
        .replaceAll("\u00D3", "O").replaceAll("\u00F3", "o") // O, WITH ACUTE => <00D3> 004F 0301
        .replaceAll("\u00D2", "O").replaceAll("\u00F2", "o") // O, WITH GRAVE => <00D2> 004F 0300
        .replaceAll("\u014e", "O").replaceAll("\u014f", "o") // O, WITH BREVE => <014E> 004F 0306
        .replaceAll("\u00D4", "O").replaceAll("\u00F4", "o") // O, WITH CIRCUMFLEX => <00D4> 004F 0302

        .replaceAll("\u1ED0", "O").replaceAll("\u1ED1", "o") // O, WITH CIRCUMFLEX AND ACUTE => <1ED0> 00D4 0301
        .replaceAll("\u1ED2", "O").replaceAll("\u1ED3", "o") // O, WITH CIRCUMFLEX AND GRAVE => <1ED2> 00D4 0300
        .replaceAll("\u1ED6", "O").replaceAll("\u1ED7", "o") // O, WITH CIRCUMFLEX AND TILDE => <1ED6> 00D4 0303
        .replaceAll("\u1ED4", "O").replaceAll("\u1ED5", "o") // O, WITH CIRCUMFLEX AND HOOK ABOVE => <1ED4> 00D4 0309
        .replaceAll("\u01D1", "O").replaceAll("\u01D2", "o") // O, WITH CARON => <01D1> 004F 030C
        .replaceAll("\u00D6", "O").replaceAll("\u00F6", "o") // O, WITH DIAERESIS => <00D6> 004F 0308
        .replaceAll("\u022A", "O").replaceAll("\u022B", "o") // O, WITH DIAERESIS AND MACRON => <022A> 00D6 0304
        .replaceAll("\u0150", "O").replaceAll("\u0151", "o") // O, WITH DOUBLE ACUTE => <0150> 004F 030B
        .replaceAll("\u00D5", "O").replaceAll("\u00F5", "o") // O, WITH TILDE => <00D5> 004F 0303
        .replaceAll("\u1E4C", "O").replaceAll("\u1E4D", "o") // O, WITH TILDE AND ACUTE => <1E4C> 00D5 0301
        .replaceAll("\u1E4E", "O").replaceAll("\u1E4F", "o") // O, WITH TILDE AND DIAERESIS => <1E4E> 00D5 0308
        .replaceAll("\u022C", "O").replaceAll("\u022D", "o") // O, WITH TILDE AND MACRON => <022C> 00D5 0304
        .replaceAll("\u022E", "O").replaceAll("\u022F", "o") // O, WITH DOT ABOVE => <022E> 004F 0307
        .replaceAll("O\u0358", "O").replaceAll("o\u0358", "o") // O, followed by combining dot above right
        .replaceAll("\u0230", "O").replaceAll("\u0231", "o") // O, WITH DOT ABOVE AND MACRON => <0230> 022E 0304

        .replaceAll("\u00D8", "O").replaceAll("\u00F8", "o") // O, WITH STROKE => <00D8> 004F 0338
        .replaceAll("\u01fe", "O").replaceAll("\u01ff", "o") // O, WITH STROKE AND ACUTE => <01FE> 00D8 0301
        .replaceAll("\u01ea", "O").replaceAll("\u01eb", "o") // O, WITH OGONEK => <01EA> 004F 0328
        .replaceAll("\u01ec", "O").replaceAll("\u01ed", "o") // O, WITH OGONEK AND MACRON => <01EC> 01EA 0304
        .replaceAll("\u014c", "O").replaceAll("\u014d", "o") // O, WITH MACRON => <014C> 004F 0304
        .replaceAll("\u1E52", "O").replaceAll("\u1E53", "o") // O, WITH MACRON AND ACUTE => <1E52> 014C 0301
        .replaceAll("\u1E50", "O").replaceAll("\u1E51", "o") // O, WITH MACRON AND GRAVE => <1E50> 014C 0300
        .replaceAll("\u1ECE", "O").replaceAll("\u1ECF", "o") // O, WITH HOOK ABOVE => <1ECE> 004F 0309
        .replaceAll("\u020C", "O").replaceAll("\u020D", "o") // O, WITH DOUBLE GRAVE => <020C> 004F 030F
        .replaceAll("\u020E", "O").replaceAll("\u020F", "o") // O, WITH INVERTED BREVE => <020E> 004F 0311
        .replaceAll("\u01A0", "O").replaceAll("\u01A1", "o") // O, WITH HORN => <01A0> 004F 031B

        .replaceAll("\u1EDA", "O").replaceAll("\u1EDB", "o") // O, WITH HORN AND ACUTE => <1EDA> 01A0 0301
        .replaceAll("\u1EDC", "O").replaceAll("\u1EDD", "o") // O, WITH HORN AND GRAVE => <1EDC> 01A0 0300
        .replaceAll("\u1EE0", "O").replaceAll("\u1EE1", "o") // O, WITH HORN AND TILDE => <1EE0> 01A0 0303
        .replaceAll("\u1EDE", "O").replaceAll("\u1EDF", "o") // O, WITH HORN AND HOOK ABOVE => <1EDE> 01A0 0309
        .replaceAll("\u1EE2", "O").replaceAll("\u1EE3", "o") // O, WITH HORN AND DOT BELOW => <1EE2> 01A0 0323

        .replaceAll("\u1ECC", "O").replaceAll("\u1ECD", "o") // O, WITH DOT BELOW => <1ECC> 004F 0323
        .replaceAll("\u1ED8", "O").replaceAll("\u1ED9", "o") // O, WITH CIRCUMFLEX AND DOT BELOW => <1ED8> 00D4 0323
        .replaceAll("\u019F", "O").replaceAll("\u0275", "o") // O, WITH MIDDLE TILDE => <019F> [CAPITAL] 0275

        // Latin capital/small letter open O
        .replaceAll("\u0186", "O").replaceAll("\u0254", "o") // OPEN O => <0186> [CAPITAL] 0254
        .replaceAll("\u2c7a", "o") // O, WITH LOW RING INSIDE

        .replaceAll("\u00FC", "u").replaceAll("\u00DC", "U") // U, WITH DIAERESIS => <00DC> 0055 0308
        .replaceAll("\u00DA", "U").replaceAll("\u00FA", "u") // U, WITH ACUTE => <00DA> 0055 0301
        .replaceAll("\u00D9", "U").replaceAll("\u00F9", "u") // U, WITH GRAVE => <00D9> 0055 0300
        .replaceAll("\u00DB", "U").replaceAll("\u00FB", "u") // U, WITH CIRCUMFLEX => <00DB> 0055 0302
        .replaceAll("\u00CD", "I").replaceAll("\u00ED", "i") // I, WITH ACUTE => <00CD> 0049 0301
        .replaceAll("\u00CC", "I").replaceAll("\u00EC", "i") // I, WITH GRAVE => <00CC> 0049 0300
        .replaceAll("\u00CE", "I").replaceAll("\u00EE", "i") // I, WITH CIRCUMFLEX => <00CE> 0049 0302
        .replaceAll("\u00CF", "I").replaceAll("\u00EF", "i") // I, WITH DIAERESIS => <00CF> 0049 0308
        .replaceAll("\u00D1", "N").replaceAll("\u00F1", "n") // N, WITH TILDE => <00D1> 004E 0303

        .replaceAll("\u017E", "z").replaceAll("\u017D", "Z") // LATIN SMALL LETTER Z WITH CARON
        .replaceAll("\u0161", "s").replaceAll("\u0160", "S") // LATIN SMALL LETTER S WITH CARON
        .replaceAll("\u00E6", "e").replaceAll("\u00C6", "E") // AE
        .replaceAll("\u00F8", "o").replaceAll("\u00D8", "O") // LATIN SMALL LETTER O WITH STROKE    <-> <00D8> 004F 0338
        .replaceAll("\u1E9E", "Ss").replaceAll("\u00DF", "ss") // LATIN CAPITAL LETTER SHARP S
        // remove all characters that aren't represented in BasicLatin unicode character set
        .replaceAll("\\P{InBasic_Latin}", "");
  }
}
