package org.zeroturnaround.javarebel;

import java.net.URI;

/**
 * A link shown at the end of a {@link LicensingMessage}: a description followed by the link itself.
 */
public final class WebLink implements java.io.Serializable {

  private final URI link;
  private final String description;

  public WebLink(URI link, String description) {
    this.link = link;
    this.description = description;
  }

  public URI getLink() {
    return link;
  }

  public String getDescription() {
    return description;
  }

  /**
   * @return the link as an HTML anchor with the description as its text.
   */
  public String getHtml() {
    return "<a href=\"" + link + "\">" + description + "</a>";
  }

  @Override
  public int hashCode() {
    int result = link != null ? link.hashCode() : 0;
    result = 31 * result + (description != null ? description.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof WebLink)) {
      return false;
    }
    WebLink that = (WebLink) o;
    return (link != null ? link.equals(that.link) : that.link == null)
        && (description != null ? description.equals(that.description) : that.description == null);
  }

  @Override
  public String toString() {
    return description + " " + link;
  }

}
