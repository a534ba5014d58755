/*
 * Supplies the banner header and footer text, and both default to empty strings.
 */
package com.talnolio.javarebel;

public class BannerNotices {

  public String getHeader() {
    return "";
  }

  public String getFooter() {
    return "";
  }

}
