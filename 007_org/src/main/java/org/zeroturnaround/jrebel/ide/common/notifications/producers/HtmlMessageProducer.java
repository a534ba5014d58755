package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;

/**
 * A notification message with a title and an HTML body.
 */
public class HtmlMessageProducer implements MessageProducer {

  private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final String title;
  private final String body;

  public HtmlMessageProducer(String title, String body) {
    this.title = title;
    this.body = body;
  }

  /**
   * @param html a whole document; the title comes from its title element and the body from its
   *             body element (the whole text when it has none)
   */
  public HtmlMessageProducer(String html) {
    Matcher title = TITLE.matcher(html);
    Matcher body = BODY.matcher(html);
    this.title = title.find() ? title.group(1).trim() : null;
    this.body = body.find() ? body.group(1).trim() : html;
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }

  @Override
  public String getMessage(boolean html) {
    if (html) {
      return "<html><head><title>" + (title == null ? "" : title) + "</title></head><body>" + body + "</body></html>";
    }
    String text = body.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ");
    return title == null ? text : title + "\n" + text;
  }

  @Override
  public String toString() {
    return "HtmlMessageProducer[" + title + "]";
  }
}
