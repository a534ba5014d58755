package com.talnolio.javarebel;

/**
 * The strings to add to the license banner around the license info.
 */
public class BannerStrings {

  /**
   * Header is printed above the license info.
   */
  public String getHeader() {
    return "";
  }

  /**
   * Footer is printed below the license info, unless the footer is hidden.
   */
  public String getFooter() {
    return "";
  }
}
