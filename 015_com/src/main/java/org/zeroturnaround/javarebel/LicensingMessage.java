package org.zeroturnaround.javarebel;

/**
 * Represents complex multi-formatted message for licensing works.
 * Message with following structure:
 * <pre>
 *     message = description + additional action/hint + exception message + URL.
 * </pre>
 *
 * @see Licensing
 */
public class LicensingMessage implements java.io.Serializable {
  /**
   * description and callToAction are never null after construction; exceptionMessage and link may
   * be null, and every method below checks them accordingly.
   */
  private final String description;
  private final String callToAction;
  private final String exceptionMessage;
  private final WebLink link;

  /**
   * Constructs licensing message only with <code>description</code>.
   *
   * @param description main information about licensing.
   */
  public LicensingMessage(String description) {
    this(description, null);
  }

  /**
   * Constructs licensing message with <code>description</code> and <code>callToAction</code>.
   *
   * @param description  main information about licensing.
   * @param callToAction additional action/hint.
   */
  public LicensingMessage(String description, String callToAction) {
    // The String cast selects the exceptionMessage overload; a bare null would match the WebLink
    // overload too and not compile.
    this(description, callToAction, (String) null);
  }

  /**
   * Constructs licensing message with <code>description</code>, <code>callToAction</code> and <code>webLink</code> description
   * with a provided URL to a web page providing additional information.
   *
   * @param description  main information about licensing.
   * @param callToAction additional action/hint.
   * @param webLink      represents description part of a link followed by the link itself in the end of the message.
   */
  public LicensingMessage(String description, String callToAction, WebLink webLink) {
    this(description, callToAction, null, webLink);
  }

  /**
   * Constructs licensing message with <code>description</code>, <code>callToAction</code> and <code>exceptionMessage</code>.
   *
   * @param description      main information about licensing.
   * @param callToAction     additional action/hint.
   * @param exceptionMessage message taken from an exception.
   */
  public LicensingMessage(String description, String callToAction, String exceptionMessage) {
    this(description, callToAction, exceptionMessage, null);
  }

  /**
   * Constructs licensing message.
   *
   * @param description      main information about licensing.
   * @param callToAction     additional action/hint.
   * @param exceptionMessage message taken from an exception.
   * @param webLink          represents description part of a link followed by the link itself in the end of the message.
   */
  public LicensingMessage(String description, String callToAction, String exceptionMessage, WebLink webLink) {
    // Only the first two parts are mapped from null to "", so new LicensingMessage(null) equals
    // new LicensingMessage("").
    this.description = toEmpty(description);
    this.callToAction = toEmpty(callToAction);
    this.exceptionMessage = exceptionMessage;
    this.link = webLink;
  }

  private String toEmpty(String value) {
    if (value == null) {
      return "";
    }
    return value;
  }

  /**
   * Retrieves licensing message as a plain text.
   *
   * @return licensing message as a plain text.
   */
  public String getText() {
    // Present parts are joined by single spaces in a fixed order; e.g. "Expired" with "Renew now"
    // gives "Expired Renew now". An empty description with an action yields a leading space.
    return description +
        (callToAction.length() == 0 ? "" : " " + callToAction) +
        (exceptionMessage == null ? "" : " " + exceptionMessage) +
        (link == null ? "" : " " + link.getDescription() + " " + link.getLink());
  }

  /**
   * Creates licensing message for notifications as HTML with paragraph markups(e.g. &lt;br&gt;) allowed.
   *
   * @return licensing message as HTML.
   */
  public String getNotificationtHtml() {
    // Unlike getText, the exception message is left out, and the action sits two line breaks below
    // the description. Parts are inserted as given, so they must already be valid HTML.
    String res = description;
    if (callToAction.length() > 0) {
      res += "<br><br>" + callToAction;
    }
    if (link != null) {
      res += " " + link.getHtml();
    }
    return res;
  }

  /**
   * Creates licensing message as HTML to be used inside plain HTML paragraph tags (&lt;p&gt;). Paragraph markups are not allowed.
   *
   * @return licensing message as HTML.
   */
  public String getHtml() {
    // Same as getNotificationtHtml but joined with a space, keeping the result inline.
    String res = description;
    if (callToAction.length() > 0) {
      res += " " + callToAction;
    }
    if (link != null) {
      res += " " + link.getHtml();
    }
    return res;
  }

  /**
   * Checks licensing message for blank.
   *
   * @return true - if licensing message text is empty.
   */
  public boolean isBlank() {
    // True only when description and action are empty and exception and link are null; an empty
    // exception message still adds a space.
    return getText().length() == 0;
  }

  /**
   * Retrieves main description part of licensing message.
   *
   * @return main description part of licensing message.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Retrieves call to action string.
   *
   * @return call to action string.
   */
  public String getCallToAction() {
    return callToAction;
  }

  /**
   * Retrieves exception message.
   *
   * @return exception message.
   */
  public String getExceptionMessage() {
    return exceptionMessage;
  }

  /**
   * Retrieves web link information structure.
   *
   * @return web link information structure.
   */
  public WebLink getWebLink() {
    return link;
  }

  /**
   * Generates hash code value based on description, call to action string, exception message and web link fields.
   *
   * @return the generated hash code.
   */
  @Override
  public int hashCode() {
    // Uses the same four fields as equals; the first two are hashed directly because the
    // constructor keeps them non-null.
    int result = description.hashCode();
    result = 31 * result + callToAction.hashCode();
    result = 31 * result + (exceptionMessage != null ? exceptionMessage.hashCode() : 0);
    result = 31 * result + (link != null ? link.hashCode() : 0);
    return result;
  }

  /**
   * Determines if two licensing messages are equal.
   *
   * @param o other message.
   * @return true - if description, call to action string, exception message and link fields are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class comparison means a subclass instance never equals a LicensingMessage.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensingMessage that = (LicensingMessage) o;
    if (!description.equals(that.description)) {
      return false;
    }
    if (!callToAction.equals(that.callToAction)) {
      return false;
    }
    if (link != null ? !link.equals(that.link) : that.link != null) {
      return false;
    }
    return exceptionMessage != null ? exceptionMessage.equals(that.exceptionMessage) : that.exceptionMessage == null;
  }

  /**
   * Renders licensing message as a string.
   *
   * @return licensing message as a string.
   */
  @Override
  public String toString() {
    return "LicensingMessage{" +
        "description='" + description + '\'' +
        ", callToAction='" + callToAction + '\'' +
        ", exceptionMessage='" + exceptionMessage + '\'' +
        ", link='" + link + '\'' +
        '}';
  }
}
