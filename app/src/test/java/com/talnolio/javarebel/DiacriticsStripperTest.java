package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DiacriticsStripperTest {

  @Test
  public void commonAccentedLettersKeepTheirBaseLetter() {
    assertEquals("Nunez Ines crepe", DiacriticsStripper.stripDiacritics("N\u00fa\u00f1ez In\u00e9s cr\u00eape"));
  }
}
