/*
 * Base for request beans that write their own JSON: subclasses implement writeJSONString, and
 * toJSONString and toString both derive from it through an in-memory buffer.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONAware;
import com.talnolio.bundled.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.StringWriter;

public abstract class JsonBean implements JSONAware, JSONStreamAware {

    public String toJSONString() {
        StringWriter writer = new StringWriter(256);
        try {
            writeJSONString(writer);
        } catch (IOException e) {
            throw new RuntimeException("should never happen", e);
        }
        return writer.getBuffer().toString();
    }

    public String toString() {
        return simpleClassName() + " " + toJSONString();
    }

    /**
     * For example, a.b.BindServerSocketRequest becomes BindServerSocketRequest; a name with no dot
     * is returned whole.
     */
    private String simpleClassName() {
        String name = getClass().getName();
        int lastDotPos = name.lastIndexOf('.');
        if (lastDotPos > -1) {
            return name.substring(lastDotPos + 1);
        } else {
            return name;
        }
    }
}
