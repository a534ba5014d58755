package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

  @Test
  public void writesTheEndMarkerOfAClassDumpOnItsOwnLine() throws Exception {
    File log = new File(root.getRoot(), "agent.log");
    FileAppender appender = new FileAppender(log, false, false, false, true);
    appender.start();
    // The session key chunk needs the log key, a placeholder here, so the session cipher is set directly.
    Field cipher = FileAppender.class.getDeclaredField("cipher");
    cipher.setAccessible(true);
    cipher.set(appender, CipherFactory.createRandomCipher());
    appender.write(new ClassDumpGroup(null, "chunk/Layout", new byte[] {1, 2, 3}, true));
    appender.stop();
    assertTrue(Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).contains("-------- EOF BASE64 CHUNK --------"));
  }
}
