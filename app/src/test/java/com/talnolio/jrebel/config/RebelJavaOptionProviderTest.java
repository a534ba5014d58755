package com.talnolio.jrebel.config;

import static org.junit.Assert.assertArrayEquals;

import com.talnolio.jrebel.config.util.ConfigurationUtil;

import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarter;

import org.junit.Test;

/** The add-in's launch hook gives no agent options where the agent must not be added. */
public class RebelJavaOptionProviderTest {

  private static JRunProcess process(final Object starter, final boolean running) {
    return new JRunProcess() {
      @Override
      public Object getStarter() {
        return starter;
      }

      @Override
      public boolean canStart() {
        return !running;
      }

      @Override
      public boolean canTerminate() {
        return running;
      }
    };
  }

  @Test
  public void runningWebLogicServerGetsNoOptions() {
    assertArrayEquals(new String[0], new RebelJavaOptionProvider().getJavaOptions(process(new WlsStarter(), true)));
  }

  @Test
  public void disabledAgentGivesNoOptions() {
    RebelIdePreferences preferences = ConfigurationUtil.getRebelIdePreferences();
    preferences.setJrebelEnabled(false);
    try {
      assertArrayEquals(new String[0], new RebelJavaOptionProvider().getJavaOptions(process(new WlsStarter(), false)));
    } finally {
      preferences.setJrebelEnabled(true);
    }
  }
}
