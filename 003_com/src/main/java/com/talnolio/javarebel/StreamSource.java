/*
 * A readable resource whose content can also be opened as an InputStream.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

public interface StreamSource extends ReadableResource
{
    public abstract InputStream openStream();
}
