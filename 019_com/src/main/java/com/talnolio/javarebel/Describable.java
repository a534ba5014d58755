/*
 * Appends an indented description to a buffer, naming labels through the given map.
 */
package com.talnolio.javarebel;

import java.util.Map;

public interface Describable {
    public void appendDescription(StringBuffer sb, String indent, Map<Label, String> labels);
}
