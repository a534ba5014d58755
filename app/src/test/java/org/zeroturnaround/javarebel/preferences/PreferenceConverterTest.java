package org.zeroturnaround.javarebel.preferences;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreferenceConverterTest {

  @Test
  public void fourDigitTextIntIsReadAsText() {
    assertEquals(Integer.valueOf(8080), PreferenceConverter.decodeInt(PreferenceConverter.encodeString("8080")));
    assertEquals(Integer.valueOf(258), PreferenceConverter.decodeInt(PreferenceConverter.encodeInt(258)));
  }

  @Test
  public void eightDigitTextLongIsReadAsText() {
    assertEquals(Long.valueOf(12345678L), PreferenceConverter.decodeLong(PreferenceConverter.encodeString("12345678")));
    assertEquals(Long.valueOf(258L), PreferenceConverter.decodeLong(PreferenceConverter.encodeLong(258L)));
  }
}
