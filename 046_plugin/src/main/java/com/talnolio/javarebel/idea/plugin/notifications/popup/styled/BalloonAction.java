package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An action behind a link of a notification balloon: href() goes into the link, and the
 * notification's link listener hands the clicked command to run. Each instance gets its own
 * command, so two balloons with the same action name run their own action.
 */
public class BalloonAction {

  private static final String PREFIX = "balloonAction:";

  private static final AtomicLong counter = new AtomicLong();
  private static final Map<String, Runnable> actions = new ConcurrentHashMap<>();

  private final String command;

  public BalloonAction(String name, Runnable action) {
    command = PREFIX + name + ":" + counter.incrementAndGet();
    actions.put(command, action);
  }

  public String href() {
    return command;
  }

  public static boolean isAction(String command) {
    return command != null && actions.containsKey(command);
  }

  public static void run(String command) {
    Runnable action = actions.get(command);
    if (action != null) {
      action.run();
    }
  }
}
