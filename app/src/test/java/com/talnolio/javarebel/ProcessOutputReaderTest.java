package com.talnolio.javarebel;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProcessOutputReaderTest {

  @Test(timeout = 10000)
  public void zeroTimeoutWhileCommandRunsReturnsNull() throws Throwable {
    Process process = Runtime.getRuntime().exec(new String[] {"sleep", "30"});
    try {
      ProcessOutputReader reader = new ProcessOutputReader(process, "sleep 30");
      reader.setDaemon(true);
      reader.start();
      assertNull(reader.awaitOutput(0));
    } finally {
      process.destroy();
    }
  }
}
