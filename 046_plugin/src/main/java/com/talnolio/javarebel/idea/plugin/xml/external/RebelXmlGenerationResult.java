package com.talnolio.javarebel.idea.plugin.xml.external;

import com.talnolio.javarebel.idea.plugin.ExternalGenerationResult;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * What a build tool's JRebel plug-in made of a module: the outcome and, when it worked, the
 * rebel.xml it wrote and which build tool wrote it.
 */
public class RebelXmlGenerationResult {

  public final ExternalGenerationResult.Code result;
  public final String rebelXmlContent;
  public final BuildTool buildTool;

  public RebelXmlGenerationResult(ExternalGenerationResult.Code result, String rebelXmlContent, BuildTool buildTool) {
    this.result = result;
    this.rebelXmlContent = rebelXmlContent;
    this.buildTool = buildTool;
  }
}
