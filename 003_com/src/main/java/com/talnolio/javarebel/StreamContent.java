/*
 * Exposes a definite-length input stream either as the stream itself or read in full into a
 * ByteArrayContent.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

public class StreamContent
    implements StreamSource
{
    private DefiniteLengthInputStream stream;

    StreamContent(
        DefiniteLengthInputStream stream)
    {
        this.stream = stream;
    }

    public InputStream openStream()
    {
        // Returns the shared stream itself, so bytes read through it are no longer available to
        // getBytes.
        return stream;
    }

    public BinaryContent getBytes()
    {
        try
        {
            return new ByteArrayContent(stream.readAllBytes());
        }
        catch (IOException e)
        {
            // The IOException becomes an unchecked exception that keeps only its message.
            throw new IllegalStateException("IOException converting stream to byte array: " + e.getMessage());
        }
    }
}
