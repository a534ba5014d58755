/*
 * Defines a closed set of notification kinds as shared constants, each pairing a name with an
 * optional subtype. Eight constants share the name rebelXmlError and differ only in subtype. Code
 * that tells kinds apart must therefore compare the instance or its subtype, not the name or the
 * toString text. The private constructors mean no other instances can exist, and without an equals
 * override each constant is equal only to itself.
 */
package org.zeroturnaround.javarebel;

public final class IDENotifications$IDENotificationType {

    public static final IDENotifications$IDENotificationType LICENSE_SERVER = new IDENotifications$IDENotificationType("licenseServer");
    public static final IDENotifications$IDENotificationType RELOAD = new IDENotifications$IDENotificationType("reload");
    /**
     * Only this kind and the rebelXmlError kinds carry a subtype, so here the name and the subtype
     * are two different strings.
     */
    public static final IDENotifications$IDENotificationType FSNOTIFY = new IDENotifications$IDENotificationType("fsnotifyError", "fsnotify");
  
    public static final IDENotifications$IDENotificationType REBEL_XML_ERROR_PARSE = new IDENotifications$IDENotificationType("rebelXmlError", "parse");
    public static final IDENotifications$IDENotificationType REBEL_XML_ERROR_IO = new IDENotifications$IDENotificationType("rebelXmlError", "io");
    public static final IDENotifications$IDENotificationType REBEL_XML_ERROR_INVALID_WAR_DIR = new IDENotifications$IDENotificationType("rebelXmlError", "invalidWarDir");
    public static final IDENotifications$IDENotificationType REBEL_XML_ERROR_INVALID_WAR_FILE = new IDENotifications$IDENotificationType("rebelXmlError", "invalidWarFile");
    public static final IDENotifications$IDENotificationType REBEL_XML_ERROR_INVALID_LINK_VALUE = new IDENotifications$IDENotificationType("rebelXmlError", "invalidLinkValue");
    public static final IDENotifications$IDENotificationType REBEL_XML_ERROR_INVALID_CLASSPATH_ELEMENT = new IDENotifications$IDENotificationType("rebelXmlError", "invalidClasspathElement");
    public static final IDENotifications$IDENotificationType REBEL_XML_ERROR_DUPLICATE_CLASSPATH_ELEMENT = new IDENotifications$IDENotificationType("rebelXmlError", "duplicateClasspathElement");
    public static final IDENotifications$IDENotificationType REBEL_XML_ERROR_INVALID_FALLBACK_VALUE = new IDENotifications$IDENotificationType("rebelXmlError", "invalidFallbackValue");

    public static final IDENotifications$IDENotificationType XREBEL_PROMOTION = new IDENotifications$IDENotificationType("xRebelPromotion");
  
    public static final IDENotifications$IDENotificationType UPDATE = new IDENotifications$IDENotificationType("update");
  
    public static final IDENotifications$IDENotificationType LICENSING_ERROR = new IDENotifications$IDENotificationType("licensingError");
  
    public static final IDENotifications$IDENotificationType RELOAD_CALLBACK = new IDENotifications$IDENotificationType("reloadCallback");

    /**
     * Public and final, so callers read it directly and it cannot change after construction.
     */
    public final String name;
    /**
     * Null for every kind built with the one-argument constructor, so readers must handle a
     * missing subtype.
     */
    public final String subtype;

    private IDENotifications$IDENotificationType(String name, String subtype) {
      this.name = name;
      this.subtype = subtype;
    }

    private IDENotifications$IDENotificationType(String name) {
      // Delegates with a null subtype so both constructors set the fields in one place.
      this(name, null);
    }

    @Override
    public String toString() {
      // Returns only the name and drops the subtype: FSNOTIFY prints as fsnotifyError, and
      // REBEL_XML_ERROR_IO prints as rebelXmlError.
      return name;
    }
  }
