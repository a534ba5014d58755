package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;

/**
 * The used containers that the SDK's Statistics (loaded by name) keeps in the licensing preferences.
 */
public class UsedContainersTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void metadataDir() throws IOException {
    System.setProperty("rebel.metadata.path", tmp.newFolder("metadata").getPath());
  }

  @Test
  public void reportedContainersAreStoredOnceAndCleared() {
    Statistics statistics = StatisticsFactory.getInstance();
    statistics.clearUsedContainers();

    statistics.reportUsedContainer("Apache Tomcat", " 9.0 ");
    statistics.reportUsedContainer("Jetty", null);
    statistics.reportUsedContainer("Apache Tomcat", "9.0");

    String[][] containers = statistics.getUsedContainers();
    assertEquals(2, containers.length);
    assertArrayEquals(new String[] {"Apache_Tomcat", "9.0"}, containers[0]);
    assertArrayEquals(new String[] {"Jetty", null}, containers[1]);

    statistics.clearUsedContainers();
    assertEquals(0, statistics.getUsedContainers().length);
  }
}
