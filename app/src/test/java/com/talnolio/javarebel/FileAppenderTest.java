package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAppenderTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void startsWithLockingOnALogPathWithoutADot() throws Exception {
    FileAppender appender = new FileAppender(new File(root.getRoot(), "agentlog"), false, true, false, false);
    appender.start();
    appender.stop();
    assertTrue(appender.isStarted());
  }
}
