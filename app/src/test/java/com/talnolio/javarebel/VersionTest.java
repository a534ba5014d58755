package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

  @Test
  public void versionsSortByNumberThenByPreReleaseMarker() {
    String[] ascending = {"1.2-SNAPSHOT", "1.2-M1", "1.2-M2", "1.2-RC1", "1.2", "1.2.1-SNAPSHOT", "1.2.1", "1.9", "1.10", "2.0"};
    for (int i = 1; i < ascending.length; i++) {
      Version lower = Version.parse(ascending[i - 1]);
      Version higher = Version.parse(ascending[i]);
      assertTrue(ascending[i - 1] + " < " + ascending[i], lower.compareVersions(higher) < 0);
      assertTrue(ascending[i] + " > " + ascending[i - 1], higher.compareVersions(lower) > 0);
    }
  }

  @Test
  public void patchLevelPreReleaseSortsBelowRelease() {
    assertTrue(Version.parse("1.2.3-M1").compareVersions(Version.parse("1.2.3")) < 0);
    assertTrue(Version.parse("1.2.3-RC1").compareVersions(Version.parse("1.2.3")) < 0);
  }

  @Test
  public void sameTextParsesToEqualVersions() {
    assertEquals(Version.parse("1.2.3-RC1"), Version.parse("1.2.3-RC1"));
  }
}
