package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InitStateTest {

  @Test
  public void initCompletesAfterAResetDuringAnEarlierRun() {
    InitState state = new InitState(null);
    assertTrue(state.beginInit());
    state.completePhase();
    state.finishInit();

    assertTrue(state.beginInit());
    state.finishInit();
    assertTrue(state.beginPluginInit());
  }
}
