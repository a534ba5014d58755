package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteConfigTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  private RemoteConfig load(String xml) throws Exception {
    File file = root.newFile();
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    return RemoteConfig.loadFromUrl(file.toURI().toURL());
  }

  @Test
  public void rebelRemoteXmlGivesTheApplicationIdAndKey() throws Exception {
    RemoteConfig config = load("<rebel-remote><id>shop</id><publicKey>0aff10</publicKey></rebel-remote>");
    assertEquals("shop", config.getId());
    assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, config.getPublicKey());
  }
}
