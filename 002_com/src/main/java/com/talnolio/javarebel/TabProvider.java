/*
 * A named group of key/value pairs that is added as a tab on error reports.
 */
package com.talnolio.javarebel;

import java.util.Map;

public interface TabProvider {
    String getTabName();
    Map<String, String> getTabValues();
}
