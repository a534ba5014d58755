/*
 * Turns a notification string in URL query form into a popup and shows it unless reload
 * notifications are switched off. processInput skips blank input, and parse builds a 30-second
 * popup from the key-value pairs that toMap extracts. shorten trims the title, and Level maps the
 * level name to a popup type. A NullPointerException during parsing or the allow check is logged
 * as an illegal notification, and that popup is dropped.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class NotificationProtocol {

  public static final int MAX_CHARS_IN_TEXT = 70;
  private Log log = LoggerManager.getInstance().getLogger("Notifications");
  public static final String MESSAGE = "message";
  public static final String LEVEL = "level";
  public static final String CATEGORY = "type";
  public static final String TITLE = "title";
  /**
   * This is the context project passed to each popup that parse creates.
   */
  Project project;

  public void processInput(String input) {
    if (input == null || input.trim().isEmpty()) {
      return;
    }
    try {
      PopupManager.JRebelPopup popup = parse(input);
      if (allowPopup(popup)) {
        popup.execute();
      }
    }
    catch (NullPointerException e) {
      log.warn("Illegal notification received: \n" + input);
    }
  }

  /**
   * Notification about reload can be disabled in settings windows,
   * but when something goes wrong is important to have informed user via balloon.
   */
  private boolean allowPopup(PopupManager.JRebelPopup popup) {
    return !popup.getCustomProperty(CATEGORY).equals("reload")
      || PersistentSettingsManager.getInstance().getState().isEnabled("notify.jrebel.fail");
  }

  /**
   * Attributes are:
   * <ul>
   * <li><code>type</code> - category of the notification, e.g. 'reload'.</li>
   * <li><code>level</code> - type of the notification window: 'INFO', 'WARN' or 'ERROR'.</li>
   * <li><code>title</code> - title of the message, shortened to 70 characters.</li>
   * <li><code>message</code> - message or text of the notification.</li>
   * </ul>
   */
  private PopupManager.JRebelPopup parse(String input)  {
    PopupManager.JRebelPopup popup = PopupManager.getInstance().create(project).setDuration(TimeAmount.seconds(30));
    Map<String, String> params = toMap(input);
    // With no parsed pairs, the popup keeps only its duration and gets no title, text, type or
    // category.
    if (!params.isEmpty()) {
      // A missing title makes shorten throw a NullPointerException, which processInput catches and
      // logs.
      popup.setTitle(shorten(params.get(TITLE)));
      popup.setText(params.get(MESSAGE));
      popup.setType(Level.getById(params.get(LEVEL)).getType());
      popup.setCustomProperty(CATEGORY, params.get(CATEGORY));
    }
    return popup;
  }

  private String shorten(String s) {
    if (s.length() <= MAX_CHARS_IN_TEXT) {
      return s;
    }
    // For example, a 100-character title becomes its first 70 characters plus "...", 73 characters
    // in all.
    return s.substring(0, MAX_CHARS_IN_TEXT) + "...";
  }

  private Map<String, String> toMap(String input) {
    Map<String, String> map = new HashMap<String, String>();
    if (input == null || input.trim().isEmpty()) {
      return map;
    }
    // For example, "title=Hi%20there&LEVEL=WARN" gives title "Hi there" and level "WARN", since
    // keys are lowercased and values are URL-decoded as UTF-8. A repeated key keeps its last
    // value.
    for (String spl : input.split("\\&")) {
      try {
        // A pair without '=' throws on split[1] and is logged and skipped, and in "a=b=c" only b
        // is kept as the value.
        String[] split = spl.split("=");
        map.put(split[0].toLowerCase(), URLDecoder.decode(split[1], "UTF-8"));
      }
      catch (Exception e) {
        log.warn("Parsing error " + input);
      }
    }
    return map;
  }

  public NotificationProtocol(Project project) {
    this.project = project;
  }

  /**
   * Maps notification levels to popup types.
   */
  private static enum Level {
    INFO("INFO", 0), WARN("WARN", 1), ERROR("ERROR", 2);

    private String id;
    private int type;

    Level(String id, int type) {
      this.id = id;
      this.type = type;
    }

    public int getType() {
      return type;
    }

    public String getId() {
      return id;
    }

    public static Level getById(String id) {
      // Matching is exact and case-sensitive, so "warn", null or any unknown id falls back to
      // INFO, type 0.
      if (ERROR.getId().equals(id))
        return ERROR;
      if (WARN.getId().equals(id))
        return WARN;
      return INFO;
    }
  }
}
