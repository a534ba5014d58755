/*
 * Handles agent-level commands: returning the process environment, storing properties pushed by
 * the Command Center, and replacing the agent with a downloaded build. How pushed properties are
 * stored depends on the "rebel.properties.pushable.overwrites" setting. The agent update streams
 * the download to a temp file, hands it to AgentUpdater, and deletes the file in a finally block.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

import com.talnolio.liverebel.common.remote.RestConnection;
import com.talnolio.liverebel.common.remote.commands.Task;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class AgentCommands {

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  /**
   * Returns system environment variables in a Map.
   *
   * @return Map of environment variables
   */
  public static Object getSystemEnvironment() {
    return System.getenv();
  }

  /**
   * Receives Map and puts them as runtime properties.
   */
  public static void receiveRuntimeMutableProperty(Task task) {
    // The default is "full". With "ignore" nothing is stored; with "full" the properties are
    // stored under "pushed" and also to the file named by "rebel.properties.pushable"; with any
    // other value only the "pushed" store runs.
    String overwritePushedProperties = com.talnolio.javarebel.SystemProperties.getProperty("rebel.properties.pushable.overwrites", "full");
    
    if ("ignore".equalsIgnoreCase(overwritePushedProperties)) {
      log.log("Won't overwrite pushed properties");
      return;
    }
    
    Map map = task.parameters;
    Properties props = new Properties();
    // Every parameter is copied as is, including values that are not Strings; a null value makes
    // Properties.put throw NullPointerException.
    for (String key : (Set<String>) map.keySet()) {
      props.put(key, map.get(key));
    }
    SystemProperties.store(props, "pushed");
    
    if ("full".equalsIgnoreCase(overwritePushedProperties)) {
      log.log("Storing pushed properties in a file");
      SystemProperties.store(props, "rebel.properties.pushable", null);
    }
  }

  /**
   * Updates LiveRebel Agent version.
   *
   * @param task
   * @param connection {@link RestConnection}
   * @throws Exception
   */
  public static void updateAgent(Task task, RestConnection connection) throws Exception {
    String version = (String) task.parameters.get("version");
    File tmp = null;

    try {
      // save file to the temp
      tmp = TempFiles.create("agentUpload");
      log.log("Saving response to '" + tmp + "'...");
      BufferedOutputStream out = null;
      try {
        out = new BufferedOutputStream(new FileOutputStream(tmp));
        connection.download(task.getLink("get"), task.getRequestData(), out);

      } finally {
        // The stream is closed before AgentUpdater reads the file, so all buffered bytes are on
        // disk first.
        IOUtils.close(out);
      }
      log.log("Response saved to file '" + tmp + "'.");

      // replace agent
      AgentUpdater.update(tmp, version);

      log.echo();
      log.echo("Received " + ReloadSupport.getVersion() + " " + version + " from the Command Center.");
      log.echo("The update takes effect after your restart the server.");
      log.echo();

    } finally {
      // Runs on success and on failure; if TempFiles.create threw, tmp is still null here, which
      // deleteQuietly accepts.
      FileUtils.deleteQuietly(tmp);
    }
  }
}
