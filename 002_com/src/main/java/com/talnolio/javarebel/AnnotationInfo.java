/*
 * Holds one recorded annotation, its type name in descriptor and its member values by name, and
 * renders it as one line of Java-like annotation text for the class description log.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class AnnotationInfo {

  public String descriptor;
  public Map<String, Object> values = new HashMap<String, Object>();

  public AnnotationInfo(String descriptor) {
    this.descriptor = descriptor;
  }

  void appendTo(StringBuilder sb) {
    sb.append('@').append(descriptor);
    // With no members, only @Name and a line break are written, with no parentheses.
    if (!values.isEmpty()) {
      sb.append('(');
      boolean first = true;
      // HashMap iteration order is unspecified, so members may print in any order.
      for (Map.Entry<String, Object> entry : values.entrySet()) {
        if (!first) {
          sb.append(", ");
        }
        first = false;
        sb.append(entry.getKey()).append('=');
        Object value = entry.getValue();
        // Each primitive array type needs its own Arrays.toString overload. Lists from array
        // members and nested AnnotationInfo objects fall through to the final branch and are
        // appended with their toString.
        if (value instanceof boolean[]) {
          sb.append(Arrays.toString((boolean[])value));
        } else if (value instanceof byte[]) {
          sb.append(Arrays.toString((byte[])value));
        } else if (value instanceof char[]) {
          sb.append(Arrays.toString((char[])value));
        } else if (value instanceof short[]) {
          sb.append(Arrays.toString((short[])value));
        } else if (value instanceof int[]) {
          sb.append(Arrays.toString((int[])value));
        } else if (value instanceof long[]) {
          sb.append(Arrays.toString((long[])value));
        } else if (value instanceof float[]) {
          sb.append(Arrays.toString((float[])value));
        } else if (value instanceof double[]) {
          sb.append(Arrays.toString((double[])value));
        } else if (value instanceof Object[]) {
          sb.append(Arrays.toString((Object[])value));
        } else if (value instanceof String) {
          // Inner double quotes get a backslash, so the value say "hi" prints as "say \"hi\"".
          sb.append('"').append(((String)value).replace("\"", "\\\"")).append('"');
        } else {
          sb.append(value);
        }
      }
      sb.append(')');
    }
    sb.append(ClassDescriptionVisitor.NEW_LINE);
  }

}
