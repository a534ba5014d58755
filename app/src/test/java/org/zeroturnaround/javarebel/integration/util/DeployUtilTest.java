package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployUtilTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void deploysUnderTheSourceNameWithoutContextPath() throws Exception {
    File war = root.newFile("shop.war");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war))) {
      out.putNextEntry(new ZipEntry("index.html"));
      out.write("hi".getBytes());
    }
    File deployDir = root.newFolder("deploy");

    File dest = DeployUtil.prepareAndMoveDeployment(war, deployDir, null, null, "ROOT", new DeployUtil.DeployDescriptorInfo() {
      public String getDeployDescriptorPath() {
        return "WEB-INF/jboss-web.xml";
      }

      public String getDescriptorContent(String virtualHost, String contextPath) {
        return "<jboss-web/>";
      }
    });

    assertEquals(new File(deployDir, "shop.war"), dest);
    assertTrue(dest.isFile());
  }
}
