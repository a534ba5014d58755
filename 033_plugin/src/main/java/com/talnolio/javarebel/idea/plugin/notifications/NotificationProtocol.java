/*
 * Turns a URL-encoded body such as title=X&message=Y&level=WARN&type=reload into an IDE balloon
 * for the project. processInput rejects empty input, and showPopup parses the body into a map. It
 * then applies the reload-notification setting and builds the balloon with a shortened title and a
 * level mapped through the nested Level enum. Malformed pairs are logged and skipped, and a
 * missing title ends in a NullPointerException that processInput logs instead of showing anything.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class NotificationProtocol{

  /**
   * Longer titles are cut to 70 characters plus an ellipsis, so an 80-character title becomes 73
   * characters.
   */
  public static final int MAX_CHARS_IN_TEXT = 70;

  private Log log = Log.getInstance("Notifications");
  
  public static final String MESSAGE  = "message";
  public static final String LEVEL    = "level";
  /**
   * The category arrives under the key type; keys are lower-cased during parsing, so these
   * lower-case names match.
   */
  public static final String CATEGORY = "type";
  public static final String TITLE    = "title";

  Project project;

  public void processInput(String input){
    if(input == null || input.trim().isEmpty())
      return;
    try{
      showPopup(input);
    }catch (NullPointerException e){
      log.warn("Illegal notification received: \n" + input);
    }
  }

  private void showPopup(String input){
    Map<String, String> params = toMap(input);
    if(params.isEmpty())
      return;
    // Non-reload notifications always pass; reload ones show only when the notify.jrebel.fail
    // setting is enabled.
    boolean allowPopup = !"reload".equals(params.get(CATEGORY)) || PersistentSettingsManager.getInstance().getState().isEnabled("notify.jrebel.fail");
    if(allowPopup){
      // A missing or unknown level falls back to INFO through getById.
      new IdeaBalloon(shorten(params.get(TITLE)), params.get(MESSAGE), Level.getById(params.get(LEVEL)).getNotificationLevel()).setProject(project).show();
    }
  }

  private String shorten(String text){
    if(text.length() <= MAX_CHARS_IN_TEXT)
      return text;
    return text.substring(0, MAX_CHARS_IN_TEXT) + "...";
  }

  private Map<String, String> toMap(String input){
    Map<String, String> map = new HashMap<String, String>();
    if(input == null || input.trim().isEmpty())
      return map;
    // Splits pairs on & and then on =, lower-cases each key and URL-decodes each value as UTF-8. A
    // pair without a value throws on split[1] and is skipped with a warning, text after a second =
    // is dropped, and a later duplicate key overwrites an earlier one.
    for(String spl : input.split("\\&")){
      try{
        String[] split = spl.split("=");

        map.put(split[0].toLowerCase(), URLDecoder.decode(split[1], "UTF-8"));
      }catch (Exception e){
        log.warn("Parsing error " + input);
      }
    }
    return map;
  }

  public NotificationProtocol(Project project){
    this.project = project;
  }

  /**
   * Maps the level names received in the body to the IDE notification levels.
   */
  private enum Level{
    INFO("INFO", 0, org.zeroturnaround.jrebel.ide.common.notifications.Level.INFO),
    WARN("WARN", 1, org.zeroturnaround.jrebel.ide.common.notifications.Level.WARNING),
    ERROR("ERROR", 2, org.zeroturnaround.jrebel.ide.common.notifications.Level.ERROR);
    private String id;
    private int type;
    private org.zeroturnaround.jrebel.ide.common.notifications.Level level;
    Level(String id, int type, org.zeroturnaround.jrebel.ide.common.notifications.Level level){
      this.id = id;
      this.type = type;
      this.level = level;
    }

    public int getType(){
      return type;
    }

    public String getId(){
      return id;
    }

    public org.zeroturnaround.jrebel.ide.common.notifications.Level getNotificationLevel(){
      return level;
    }

    /**
     * Matching is exact and case-sensitive, so warn or Warning both map to INFO.
     */
    public static Level getById(String id){
      if(ERROR.getId().equals(id))
        return ERROR;
      else if(WARN.getId().equals(id))
        return WARN;
      else
        return INFO;
    }
  };
}
