package com.talnolio.javarebel;

public class ErrorMessage extends BaseError {

  private boolean enabled = false;

  public ErrorMessage() {
    this(null, null);
  }

  public ErrorMessage(String title, String detail) {
    super(title, detail);
    
  }

  public ErrorMessage(String title, String detail, boolean enabled) {
    super(title, detail);
    this.enabled = enabled;
  }

  public String format() {
    return (null == getTitle() ? "" : getTitle()) + ": " 
      + (null == getDetail() ? "" : getDetail()) 
      + "\r\n";
  }

  public String toString() {
    return format();
  }

  public ErrorPart [] getParts() {
    return ErrorPart.parse(getDetail());
  }

  public boolean isEnabled() {
    return this.enabled;
  }

}
