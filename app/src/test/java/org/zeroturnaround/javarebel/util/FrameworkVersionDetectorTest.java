package org.zeroturnaround.javarebel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FrameworkVersionDetectorTest {

  @Test
  public void firstFoundVersionIsCutToMajorMinor() {
    // The test class's package carries no implementation version, so the next detector answers.
    FrameworkVersionDetector detector = new MajorMinorOnlyFrameworkVersion(new FirstFoundVersionDetector(
        new FrameworkVersionDetector[] {
            new PackageImplementationVersionDetector(FrameworkVersionDetectorTest.class),
            new ConstantFrameworkVersion("5.3.21.RELEASE"),
            new ConstantFrameworkVersion(4, 0)}));
    assertEquals("5.3.x", detector.detectVersion());
  }

  @Test
  public void versionWithoutMinorPartOrNoneFoundGivesNull() {
    assertNull(new MajorMinorOnlyFrameworkVersion(new ConstantFrameworkVersion("5")).detectVersion());
    assertNull(new MajorMinorOnlyFrameworkVersion(
        new FirstFoundVersionDetector(new FrameworkVersionDetector[0])).detectVersion());
  }
}
