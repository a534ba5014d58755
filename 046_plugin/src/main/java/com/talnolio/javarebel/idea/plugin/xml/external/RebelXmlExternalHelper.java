package com.talnolio.javarebel.idea.plugin.xml.external;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.ExternalGenerationResult.Code;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * Has the module's build tool make its rebel.xml: the JRebel Maven plug-in, else the Gradle one,
 * each into a scratch directory from which the file is read.
 */
public class RebelXmlExternalHelper {

  private static final Log log = Log.getInstance(RebelXmlExternalHelper.class);

  public static RebelXmlGenerationResult generateBuildToolRebelXml(Module module) {
    File dir = null;
    try {
      dir = Files.createTempDirectory("rebel-xml").toFile();
      File rebelXml = new File(dir, "rebel.xml");
      ExternalGenerationResult maven = MavenExternalXmlUtils.generateRebelXml(module, dir);
      if (maven != ExternalGenerationResult.UNSUPPORTED) {
        return result(maven, rebelXml, BuildTool.MAVEN);
      }
      return result(GradleExternalXmlUtils.generateRebelXml(module, rebelXml), rebelXml, BuildTool.GRADLE);
    } catch (IOException e) {
      log.error("rebel.xml generation by the build tool failed for " + module.getName(), e);
      return new RebelXmlGenerationResult(Code.FAILED, null, null);
    } finally {
      if (dir != null) {
        for (File file : dir.listFiles()) {
          file.delete();
        }
        dir.delete();
      }
    }
  }

  private static RebelXmlGenerationResult result(ExternalGenerationResult outcome, File rebelXml, BuildTool buildTool) throws IOException {
    if (outcome == ExternalGenerationResult.OK && rebelXml.isFile()) {
      return new RebelXmlGenerationResult(Code.OK, new String(Files.readAllBytes(rebelXml.toPath()), StandardCharsets.UTF_8), buildTool);
    }
    return new RebelXmlGenerationResult(outcome == ExternalGenerationResult.OK ? Code.FAILED : Code.valueOf(outcome.name()), null, buildTool);
  }
}
