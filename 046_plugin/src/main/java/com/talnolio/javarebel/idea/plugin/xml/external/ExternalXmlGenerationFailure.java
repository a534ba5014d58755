package com.talnolio.javarebel.idea.plugin.xml.external;

/**
 * A build tool did not make the module's rebel.xml.
 */
public class ExternalXmlGenerationFailure extends RuntimeException {

  private final RebelXmlGenerationResult result;

  private ExternalXmlGenerationFailure(RebelXmlGenerationResult result) {
    super("rebel.xml generation by " + (result.buildTool == null ? "the build tool" : result.buildTool) + " ended with " + result.result);
    this.result = result;
  }

  public static ExternalXmlGenerationFailure create(RebelXmlGenerationResult result) {
    return new ExternalXmlGenerationFailure(result);
  }

  public RebelXmlGenerationResult getResult() {
    return result;
  }
}
