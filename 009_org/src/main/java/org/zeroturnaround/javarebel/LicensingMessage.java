/*
 * Holds a licensing error as a description and an optional call to action, plus an optional
 * exception message. The constructors turn a null description or call to action into an empty
 * string, so getText, equals and hashCode use them without null checks. Only exceptionMessage may
 * stay null.
 */
package org.zeroturnaround.javarebel;

/**
 * A message class that allows the user to see the error message and how
 * the error could be fixed.
 */
public class LicensingMessage {
  private final String description;
  private final String callToAction;
  private final String exceptionMessage;

  public LicensingMessage(String description) {
    this(description, null);
  }

  public LicensingMessage(String description, String callToAction) {
    this(description, callToAction, null);
  }

  /**
   * Initialize from strings. Null can be used as the empty string.
   */
  public LicensingMessage(String description, String callToAction, String exceptionMessage) {
    this.description = toEmpty(description);
    this.callToAction = toEmpty(callToAction);
    this.exceptionMessage = exceptionMessage;
  }

  private String toEmpty(String s) {
    return s == null ? "" : s;
  }

  /**
   * Returns the concatenation of {@link #getDescription()} and {@link #getCallToAction()}
   */
  public String getText() {
    // The single space is added only when a call to action exists. For example, "Invalid license."
    // with "Retry." gives "Invalid license. Retry.", while an empty call to action gives just
    // "Invalid license.".
    return description + (callToAction.length() == 0 ? "" : " " + callToAction);
  }

  public boolean isBlank() {
    // Checks length without trimming, so text made only of spaces is not blank.
    return getText().length() == 0;
  }

  public String getDescription() {
    return description;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public String getExceptionMessage() {
    return exceptionMessage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LicensingMessage that = (LicensingMessage) o;

    if (!description.equals(that.description)) return false;
    if (!callToAction.equals(that.callToAction)) return false;
    // Compared null-safely because exceptionMessage is the only field the constructor leaves
    // possibly null.
    return exceptionMessage != null ? exceptionMessage.equals(that.exceptionMessage) : that.exceptionMessage == null;
  }

  @Override
  public int hashCode() {
    int result = description.hashCode();
    result = 31 * result + callToAction.hashCode();
    result = 31 * result + (exceptionMessage != null ? exceptionMessage.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "LicensingMessage{" +
        "description='" + description + '\'' +
        ", callToAction='" + callToAction + '\'' +
        ", exceptionMessage='" + exceptionMessage + '\'' +
        '}';
  }
}
