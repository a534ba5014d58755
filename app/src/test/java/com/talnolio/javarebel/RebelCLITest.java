package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RebelCLITest {

  /**
   * The program that RebelCLI starts: it reports, through system properties, its arguments and the
   * loader that defined it.
   */
  public static class Program {
    public static void main(String[] args) {
      System.setProperty("rebelcli.args", String.join(",", args));
      System.setProperty("rebelcli.loader", Program.class.getClassLoader().getClass().getName());
    }
  }

  @Test
  public void runsTheNamedMainThroughItsOwnLoader() throws Throwable {
    RebelCLI.main(new String[] {Program.class.getName(), "a", "b"});
    assertEquals("a,b", System.getProperty("rebelcli.args"));
    assertEquals(StandaloneClassLoader.class.getName(), System.getProperty("rebelcli.loader"));
  }
}
