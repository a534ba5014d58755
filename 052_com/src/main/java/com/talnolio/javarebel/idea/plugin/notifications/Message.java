package com.talnolio.javarebel.idea.plugin.notifications;

import java.net.URLEncoder;

/**
 * Text of a stats popup; with share set, links that share sharedText and sharedUrl follow it.
 */
public class Message {

  public String content;
  public String sharedText;
  public String sharedUrl;
  public boolean share;

  @Override
  public String toString() {
    if (!share) {
      return content;
    }
    try {
      String url = URLEncoder.encode(sharedUrl, "ISO-8859-1");
      String text = URLEncoder.encode(sharedText, "ISO-8859-1");
      return content + "<br/><br/>"
          + "<a href=\"http://twitter.com/share?url=" + url + "&text=" + text + "\">Tweet</a>&nbsp;"
          + "<a href=\"http://www.facebook.com/sharer.php?u=" + url + "&t=" + text + "\">Share</a>";
    } catch (Exception e) {
      return content;
    }
  }
}
