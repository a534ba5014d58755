package com.talnolio.reload;

import com.talnolio.javarebel.JRebelAgent;

import java.lang.instrument.Instrumentation;

public class Agent {

  /**
   * JVM agent entry point; delegates to the JRebel agent and exits if the JVM is too old to run it.
   */
  public static void premain(String args, Instrumentation inst) {
    // UnsupportedClassVersionError means the agent classes need a newer JVM; the process exits
    // with status 1 instead of running without the agent.
    try {
        JRebelAgent.premain(args, inst);
    } catch (UnsupportedClassVersionError e) {
      System.err.println("JRebel Agent requires at least Java 6");
      System.exit(1);
    }
  }
}
