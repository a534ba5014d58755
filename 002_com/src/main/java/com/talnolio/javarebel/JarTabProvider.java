/*
 * Supplies the "jar" report tab holding a jar's name and version. The values are stored at
 * construction, and every call returns the same map.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

public class JarTabProvider implements TabProvider {
    private final Map<String, String> values = new HashMap<String, String>(4);

    public JarTabProvider(String jarName, String jarVersion) {
        values.put("jar-name", jarName);
        values.put("jar-version", jarVersion);
    }

    @Override
    public String getTabName() {
        return "jar";
    }

    @Override
    public Map<String, String> getTabValues() {
        return values;
    }
}
