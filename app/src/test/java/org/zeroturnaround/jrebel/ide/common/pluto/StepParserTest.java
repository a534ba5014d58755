package org.zeroturnaround.jrebel.ide.common.pluto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Splitting setup-step text into headings, code blocks and plain text.
 */
public class StepParserTest {

  @Test
  public void emptyCodeBlockGivesEmptyCode() {
    StepParser parser = new StepParser("{{{\n}}}");
    StepParser.Result result = parser.next();
    assertEquals(StepParser.Type.CODE, result.getType());
    assertEquals("", result.getText());
    assertNull(parser.next());
  }
}
