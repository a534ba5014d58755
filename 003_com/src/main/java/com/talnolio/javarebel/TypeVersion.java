package com.talnolio.javarebel;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * An application type together with its version.
 */
public class TypeVersion implements Serializable {

  /**
   * ApplicationId must itself be serializable, or serializing this object fails.
   */
  private final ApplicationId type;
  private final String version;

  private TypeVersion(ApplicationId type, String version) {
    this.type = type;
    // A missing version is stored as "default", so getVersion never returns null.
    this.version = (version != null) ? version : "default";
  }

  /**
   * Gets the type of the component.
   *
   * @return the type of the component.
   */
  public ApplicationId getType() {
    return this.type;
  }

  /**
   * Gets the version of the component.
   *
   * @return the version of the component.
   */
  public String getVersion() {
    return this.version;
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer(this.type.toString());
    if (this.version != null) {
      sb.append("(").append(this.version).append(")");
    }
    return sb.toString();
  }

  static TypeVersion fromElement(Element e) {
    ApplicationId type = ApplicationId.fromElement(e);
    String version = XmlUtil.getChildText(e, "version");

    // Returns null when the element names no application type. A missing version child is allowed.
    return type == null ? null : new TypeVersion(type, version);
  }

  public static TypeVersion[] toArray(TypeVersion value) {
    // A null value gives a null array, not an empty one.
    return value == null ? null : new TypeVersion[] {value};
  }
  
}
