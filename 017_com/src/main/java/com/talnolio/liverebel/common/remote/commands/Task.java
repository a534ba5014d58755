/*
 * Builds a task from a JSON command object, keeping its id, command name and remaining fields, and
 * supplies the command-center URLs and the id parameter map used when answering it.
 */
package com.talnolio.liverebel.common.remote.commands;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.javarebel.ib;

import java.util.HashMap;
import java.util.Map;

public class Task {

  public final long taskId;
  public final String command;
  public final Map parameters;

  /**
   * taskId must be parsed as a Long and command as a String; a missing field throws CommandException. parameters
   * keeps every other field.
   */
  public Task(JSONObject json) {
    // A taskId present but not parsed as a Long, such as a JSON string, fails here with
    // ClassCastException instead of CommandException.
    this.taskId = ((Long) requireField(json, "taskId")).longValue();
    this.command = ((String) requireField(json, "command"));
    this.parameters = new HashMap();
    this.parameters.putAll(json);
    this.parameters.remove("taskId");
    this.parameters.remove("command");
  }

  public String returnUrl() {
    return url("return");
  }

  public String url(String action) {
    // The ib.d result is appended directly after the action, so returnUrl yields
    // /commandcenter/return followed by that value.
    return "/commandcenter/" + action + ib.d(this.command);
  }

  public Map idParams() {
    Map params = new HashMap();
    params.put("taskId", new Long(this.taskId));
    return params;
  }

  private Object requireField(JSONObject json, String name) {
    Object value = json.get(name);
    if (value == null) {
      throw new CommandException("Missing '" + name + "'");
    }
    return value;
  }

}
